/*
 * Runs one InnerTube search as a racer. Non-empty results complete the shared winner deferred
 * unless another racer already did. Every run decrements remaining, and the run that brings it to
 * zero completes winner with an empty list if it is still open.
 */
package com.velmetro.music.utils

import android.util.Log
import com.velmetro.music.model.SearchResult
import com.velmetro.music.utils.PipedApiHelper.searchYouTubeInnerTube
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred

private const val TAG = "PipedApiHelper"

internal suspend fun searchYouTubeWinner(
    query: String,
    winner: CompletableDeferred<List<SearchResult>>,
    remaining: AtomicInteger
) {
    try {
        val results = searchYouTubeInnerTube(query)
        if (results.isNotEmpty() && !winner.isCompleted) {
            Log.d(TAG, "YouTube won: ${results.size} results")
            winner.complete(results)
        }
    } catch (e: Exception) { Log.w(TAG, "YouTube failed: ${e.message}") }
    if (remaining.decrementAndGet() == 0 && !winner.isCompleted) winner.complete(emptyList())
}
