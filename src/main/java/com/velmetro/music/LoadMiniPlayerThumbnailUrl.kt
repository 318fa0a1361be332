package com.velmetro.music

import com.velmetro.music.data.MusicDataManager
import com.velmetro.music.model.Song

/**
 * Looks up the thumbnail URL stored for a song's path.
 */
internal suspend fun MainActivity.loadMiniPlayerThumbnailUrl(song: Song): String? =
    MusicDataManager.getThumbnailUrl(song.path)
