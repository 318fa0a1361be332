/*
 * Stores the scanned songs in the data manager's local song cache.
 */
package com.velmetro.music

import com.velmetro.music.data.MusicDataManager
import com.velmetro.music.model.Song

internal fun cacheScannedSongs(songs: List<Song>) {
        MusicDataManager.saveCachedLocalSongs(songs)
    }
