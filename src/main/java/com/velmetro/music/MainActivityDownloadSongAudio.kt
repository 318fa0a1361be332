/*
 * Calls YouTubeStreamExtractor.extractAudioUrl for the video id, discarding its result and any
 * exception.
 */
package com.velmetro.music

import com.velmetro.music.utils.YouTubeStreamExtractor

internal suspend fun downloadSongAudio(videoId: String) {
    try {
        YouTubeStreamExtractor.extractAudioUrl(videoId)
    } catch (e: Exception) {
    }
}
