/*
 * Holds the service, activity, time view, updater and dialog of the sleep-timer status dialog, and
 * passes them with the clicked view to PlayerActivity.handleSleepTimerStatusClick.
 */
package com.velmetro.music

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velmetro.music.service.MusicPlayerService

/** Click listener for the sleep-timer status dialog. */
class SleepTimerStatusClickListener(
    private val service: MusicPlayerService,
    private val activity: PlayerActivity,
    private val timeTv: TextView,
    private val updater: SleepTimerUpdater,
    private val dialog: AlertDialog
) : View.OnClickListener {

    override fun onClick(v: View?) {
        PlayerActivity.handleSleepTimerStatusClick(service, activity, timeTv, updater, dialog, v)
    }
}
