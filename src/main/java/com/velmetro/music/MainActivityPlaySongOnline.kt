/*
 * Resolves an audio stream for a chosen search result. On success, it replaces the music service's
 * queue with that one track, plays it and starts a background preload of recommendations. All view
 * work is posted to the UI thread and skipped if the activity is finishing or destroyed.
 */
package com.velmetro.music

import android.view.View
import android.widget.Toast
import com.velmetro.music.model.SearchResult
import com.velmetro.music.service.QueueItem
import com.velmetro.music.utils.YouTubeStreamExtractor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun MainActivity.playSongOnline(videoId: String, result: SearchResult) {
    try {
        val extracted = YouTubeStreamExtractor.extractAudioUrl(videoId)
        runOnUiThread {
            // Extraction can finish after the activity is closing, so this returns early instead
            // of touching views or showing a toast.
            if (isFinishing || isDestroyed) return@runOnUiThread
            if (extracted != null) {
                // The queue becomes a single item at index 0, so any earlier queue is dropped.
                musicService?.setQueue(
                    listOf(
                        QueueItem(
                            title = result.title,
                            path = extracted.url,
                            isOnline = true,
                            thumbnailUrl = result.thumbnailUrl,
                            videoId = videoId
                        )
                    ),
                    0
                )
                musicService?.playUrl(extracted.url, result.title)
                // Start preloading recommendations for this video
                musicService?.let { scope.launch(Dispatchers.IO) { preloadRecommendations(videoId, result.title, it) } }
            } else {
                // The mini player is hidden only when nothing is playing, so a failed lookup
                // leaves the controls of a current song in place.
                if (musicService?.isPlaying != true) binding.miniPlayerLayout.visibility = View.GONE
                Toast.makeText(this, "Stream unavailable. Try downloading instead.", Toast.LENGTH_LONG).show()
            }
        }
    } catch (e: Exception) {
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread
            if (musicService?.isPlaying != true) binding.miniPlayerLayout.visibility = View.GONE
            Toast.makeText(this, "Playback failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
