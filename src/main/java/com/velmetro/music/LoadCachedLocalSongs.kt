package com.velmetro.music

import com.velmetro.music.data.MusicDataManager
import com.velmetro.music.model.Song

/**
 * Returns the local songs already cached by [MusicDataManager] so the UI can
 * render them immediately.
 */
internal suspend fun MainActivity.loadCachedLocalSongs(): List<Song> =
    MusicDataManager.getCachedLocalSongs()
