/*
 * Scans the downloads folder and gives each song a thumbnail. A stored thumbnail URL is used
 * first; otherwise a .jpg with the same name next to the file is used.
 */
package com.velmetro.music

import com.velmetro.music.data.MusicDataManager
import com.velmetro.music.model.Song
import com.velmetro.music.utils.MusicScanner
import java.io.File

internal suspend fun MainActivity.loadScannedSongs(): List<Song> {
        val scannedSongs = MusicScanner.scanDownloadsFolder(this)
        return scannedSongs.map { song ->
            val thumb = MusicDataManager.getThumbnailUrl(song.path)
            if (thumb != null) {
                song.copy(thumbnailUrl = thumb)
            } else if (!song.path.startsWith("content://")) {
                val jpgFile = File(song.path.substringBeforeLast(".") + ".jpg")
                if (jpgFile.exists()) {
                    song.copy(thumbnailUrl = "file://${jpgFile.absolutePath}")
                } else song
            } else song
        }
    }
