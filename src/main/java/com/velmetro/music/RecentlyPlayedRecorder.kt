/*
 * Adds a path to the data manager's recently played list.
 */
package com.velmetro.music

import com.velmetro.music.data.MusicDataManager

internal fun recordRecentlyPlayed(path: String) {
        MusicDataManager.addToRecentlyPlayed(path)
    }
