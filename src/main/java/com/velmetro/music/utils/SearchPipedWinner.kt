/*
 * Runs one Piped search as a racer. If it finds results before anyone else, it completes the
 * shared winner deferred with them. It always decrements remaining, so whichever racer finishes
 * last completes winner with an empty list if no one won.
 */
package com.velmetro.music.utils

import android.util.Log
import com.velmetro.music.model.SearchResult
import com.velmetro.music.utils.PipedApiHelper.searchPipedApi
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred

private const val TAG = "PipedApiHelper"

internal suspend fun searchPipedWinner(
    query: String,
    winner: CompletableDeferred<List<SearchResult>>,
    remaining: AtomicInteger
) {
    try {
        val results = searchPipedApi(query)
        if (results.isNotEmpty() && !winner.isCompleted) {
            Log.d(TAG, "Piped won: ${results.size} results")
            winner.complete(results)
        }
    } catch (e: Exception) { Log.w(TAG, "Piped failed: ${e.message}") }
    if (remaining.decrementAndGet() == 0 && !winner.isCompleted) winner.complete(emptyList())
}
