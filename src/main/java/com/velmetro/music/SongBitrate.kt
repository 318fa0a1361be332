/*
 * Reads a song's bitrate on the IO dispatcher and formats it as kbps. It returns "Unknown" on
 * failure.
 */
package com.velmetro.music

import android.media.MediaMetadataRetriever
import android.net.Uri
import com.velmetro.music.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.songBitrate(song: Song): String = withContext(Dispatchers.IO) {
        val mmr = MediaMetadataRetriever()
        try {
            if (song.path.startsWith("content://")) mmr.setDataSource(this@songBitrate, Uri.parse(song.path))
            else mmr.setDataSource(song.path)
            val bitrate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
            // The bitrate is in bits per second, so 320000 becomes "320 kbps". A missing or
            // non-numeric value gives "Unknown".
            bitrate?.toLongOrNull()?.let { "${it / 1000} kbps" } ?: "Unknown"
        } catch (e: Exception) { "Unknown" } finally { mmr.release() }
    }
