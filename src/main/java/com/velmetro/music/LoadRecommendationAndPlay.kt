/*
 * Plays related tracks for videoId: fetches Piped recommendations, keeps up to 8 whose ids parse
 * and are not in recommendationPlayed, then extracts audio URLs one at a time. The first playable
 * track replaces the service queue and starts playing at once, and later ones are appended
 * together after the loop. isLoadingRecommendation is reset on the UI thread on every exit path,
 * including errors.
 */
package com.velmetro.music

import android.util.Log
import com.velmetro.music.service.QueueItem
import com.velmetro.music.utils.PipedApiHelper
import com.velmetro.music.utils.YouTubeStreamExtractor

/**
 * Fetches related recommendations from Piped, extracts audio URLs for up to 8
 * results and starts playback. The first playable track replaces the queue
 * immediately; the remaining ones are appended to the queue afterwards.
 */
internal suspend fun MainActivity.loadRecommendationAndPlay(videoId: String, currentTitle: String) {
    try {
        // Filtering runs before take(8), so the 8 are unplayed tracks rather than the first 8
        // results.
        val filteredRecs = PipedApiHelper.getRelatedStreams(videoId, currentTitle)
            .filter { result ->
                val vid = YouTubeStreamExtractor.extractVideoId(result.videoUrl)
                vid != null && vid !in recommendationPlayed
            }
            .take(8)

        // When every result was already played, the set is cleared and the list is fetched again
        // with only the id check, so the same tracks can play again.
        val recsToProcess = if (filteredRecs.isEmpty()) {
            // All recommendations were already played: reset the set and retry
            recommendationPlayed.clear()
            PipedApiHelper.getRelatedStreams(videoId, currentTitle)
                .filter { result -> YouTubeStreamExtractor.extractVideoId(result.videoUrl) != null }
                .take(8)
        } else {
            filteredRecs
        }

        if (recsToProcess.isEmpty()) {
            runOnUiThread { isLoadingRecommendation = false }
            return
        }

        val extractedItems = mutableListOf<QueueItem>()
        var firstReady = false

        for (rec in recsToProcess) {
            val recVideoId = YouTubeStreamExtractor.extractVideoId(rec.videoUrl) ?: continue
            // A null stream skips the track without marking it played, so it can be picked again
            // later.
            val stream = YouTubeStreamExtractor.extractAudioUrl(recVideoId)
            if (stream != null) {
                recommendationPlayed.add(recVideoId)
                val item = QueueItem(rec.title, stream.url, true, rec.thumbnailUrl, recVideoId)
                extractedItems.add(item)

                // Only the first extracted track starts playback; the loop keeps extracting the
                // rest meanwhile.
                if (!firstReady) {
                    firstReady = true
                    runOnUiThread {
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        musicService?.setQueue(mutableListOf(item), 0)
                        musicService?.playUrl(item.path, item.title)
                        currentOnlineThumbnailUrl = item.thumbnailUrl
                        item.thumbnailUrl?.let { loadOnlineThumbnail(it) }
                        showMiniPlayer(item.title)
                    }
                }
            }
        }

        // With one item it is already playing and nothing is appended; with 5 items, indices 1 to
        // 4 are appended.
        if (extractedItems.size > 1) {
            // Append remaining items after the first
            val remaining = extractedItems.subList(1, extractedItems.size).toList()
            runOnUiThread {
                if (!isFinishing && !isDestroyed) {
                    musicService?.appendToQueue(remaining)
                }
                isLoadingRecommendation = false
            }
        } else {
            runOnUiThread {
                isLoadingRecommendation = false
            }
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "Recommendation error: ${e.message}")
        runOnUiThread {
            isLoadingRecommendation = false
        }
    }
}
