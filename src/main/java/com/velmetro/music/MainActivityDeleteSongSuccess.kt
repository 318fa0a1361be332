/*
 * Deletes a song and reports whether anything was removed; any exception during deletion yields
 * false.
 */
package com.velmetro.music

import android.media.MediaScannerConnection
import com.velmetro.music.model.Song

// ────────────────────────────────────────────────────────────────
//  DELETE
// ────────────────────────────────────────────────────────────────

internal fun MainActivity.deleteSongSuccess(song: Song): Boolean {
    try {
        return if (song.path.startsWith("content://")) {
            val uri = android.net.Uri.parse(song.path)
            val deleted = contentResolver.delete(uri, null, null)
            deleted > 0
        } else {
            val file = java.io.File(song.path)
            if (file.exists()) {
                val deleted = file.delete()
                if (deleted) {
                    // Rescans the deleted path so the media index can drop the file.
                    MediaScannerConnection.scanFile(this, arrayOf(song.path), null, null)
                }
                deleted
            } else {
                false
            }
        }
    } catch (e: Exception) {
        return false
    }
}
