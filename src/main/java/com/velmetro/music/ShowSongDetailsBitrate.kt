package com.velmetro.music

import android.view.View
import com.velmetro.music.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the song's bitrate on the IO dispatcher and fills the bitrate row of the details dialog. */
internal suspend fun MainActivity.showSongDetailsBitrate(
    song: Song, dialogView: View
) {
    // Runs on the IO dispatcher so the bitrate lookup stays off the main thread; the row is set
    // after returning to the caller's context.
    val br = withContext(Dispatchers.IO) {
        songBitrate(song)
    }
    showSongDetailsSetRow(dialogView, R.id.rowBitrate, "Bitrate", br)
}
