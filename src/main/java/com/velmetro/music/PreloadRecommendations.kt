/*
 * Fetches related streams for the current video, resolves audio URLs for up to five that have not
 * been played yet, and appends them to the service queue on the UI thread. isLoadingRecommendation
 * is cleared on every exit path, including errors, so another preload can start.
 */
package com.velmetro.music

import android.util.Log
import com.velmetro.music.service.MusicPlayerService
import com.velmetro.music.service.QueueItem
import com.velmetro.music.utils.PipedApiHelper
import com.velmetro.music.utils.YouTubeStreamExtractor

internal suspend fun MainActivity.preloadRecommendations(videoId: String, currentTitle: String, service: MusicPlayerService) {
        try {
            val recommendations = PipedApiHelper.getRelatedStreams(videoId, currentTitle)
            // A recommendation counts only if its video ID can be extracted and is not already in
            // recommendationPlayed. take(5) caps the batch.
            val unplayed = recommendations.filter { val vid = YouTubeStreamExtractor.extractVideoId(it.videoUrl); vid != null && vid !in recommendationPlayed }.take(5)
            if (unplayed.isEmpty()) { isLoadingRecommendation = false; return }

            val queueItems = mutableListOf<QueueItem>()
            for (rec in unplayed) {
                val recVideoId = YouTubeStreamExtractor.extractVideoId(rec.videoUrl) ?: continue
                // The ID is marked as played before extraction, so an ID whose audio fails to
                // resolve is still skipped next time.
                recommendationPlayed.add(recVideoId)
                val audioStream = YouTubeStreamExtractor.extractAudioUrl(recVideoId) ?: continue
                queueItems.add(QueueItem(
                    title = rec.title, path = audioStream.url, isOnline = true,
                    thumbnailUrl = rec.thumbnailUrl, videoId = recVideoId
                ))
            }

            if (queueItems.isNotEmpty()) runOnUiThread { service.appendToQueue(queueItems) }
            isLoadingRecommendation = false
        } catch (e: Exception) {
            Log.e("MainActivity", "Preload error: ${e.message}")
            isLoadingRecommendation = false
        }
    }
