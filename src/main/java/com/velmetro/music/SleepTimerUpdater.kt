package com.velmetro.music

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velmetro.music.service.MusicPlayerService

/**
 * Auto-updating countdown runnable for the dialog.
 * Updates every 1 s while the dialog is showing and timer is still active.
 */
class SleepTimerUpdater(
    private val dialog: AlertDialog,
    private val service: MusicPlayerService,
    private val timeTv: TextView,
    private val activity: PlayerActivity
) : Runnable {

    /**
     * Reposts itself every 1000 ms only while both conditions hold, so closing the dialog or
     * ending the timer stops the loop.
     */
    override fun run() {
        if (dialog.isShowing && service.isSleepTimerActive()) {
            timeTv.text = activity.formatTimerTime(service.sleepTimerRemainingMs)
            activity.handler.postDelayed(this, 1000)
        }
    }
}
