/*
 * Function object for queue rows: the tapped position goes to the service's playAtIndex, then the
 * queue dialog is dismissed.
 */
package com.velmetro.music

import androidx.appcompat.app.AlertDialog
import com.velmetro.music.service.MusicPlayerService

internal class QueueItemClick(
    private val service: MusicPlayerService,
    private val dialog: AlertDialog
) : (Int) -> Unit {
    override fun invoke(position: Int) {
        service.playAtIndex(position)
        dialog.dismiss()
    }
}
