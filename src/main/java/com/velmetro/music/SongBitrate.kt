package com.velmetro.music

import android.media.MediaMetadataRetriever
import android.net.Uri
import com.velmetro.music.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.songBitrate(song: Song): String = withContext(Dispatchers.IO) {
        try {
            val mmr = MediaMetadataRetriever()
            if (song.path.startsWith("content://")) mmr.setDataSource(this@songBitrate, Uri.parse(song.path))
            else mmr.setDataSource(song.path)
            val bitrate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
            // Released before parsing so the retriever is freed on the normal path.
            mmr.release()
            // Bitrate is in bits per second: "320000" gives "320 kbps"; missing or non-numeric
            // values give "Unknown".
            bitrate?.toLongOrNull()?.let { "${it / 1000} kbps" } ?: "Unknown"
        } catch (e: Exception) { "Unknown" }
    }
