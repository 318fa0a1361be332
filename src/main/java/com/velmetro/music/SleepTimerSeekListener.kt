/*
 * Copies a seek bar's progress into a text view, using the progress value as an index into the
 * labels array.
 */
package com.velmetro.music

import android.widget.SeekBar
import android.widget.TextView

/** Seek-bar value listener for the sleep-timer dialog. */
class SleepTimerSeekListener(
    private val valueTv: TextView,
    private val labels: Array<String>
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(s: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress is an array index here, so the bar's range must stay below labels.size.
        valueTv.text = labels[progress]
    }

    override fun onStartTrackingTouch(s: SeekBar?) {}
    override fun onStopTrackingTouch(s: SeekBar?) {}
}
