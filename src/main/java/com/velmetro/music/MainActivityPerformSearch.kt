/*
 * Runs a song search through PipedApiHelper and shows either the results list or the empty panel.
 * The progress bar is hidden on every outcome. When there are hits, it also prefetches stream URLs
 * for the leading results, so later playback may start sooner.
 */
package com.velmetro.music

import android.view.View
import com.velmetro.music.utils.PipedApiHelper
import com.velmetro.music.utils.YouTubeStreamExtractor

internal suspend fun MainActivity.performSearch(query: String) {
    try {
        val results = PipedApiHelper.searchSongs(query)
        binding.progressBar.visibility = View.GONE

        // No results and a thrown exception both end in the empty-panel layout. Only the message
        // text differs, and the scan button stays hidden in both cases.
        if (results.isEmpty()) {
            searchResultAdapter.updateResults(emptyList())
            binding.rvSearchResults.visibility = View.GONE
            binding.layoutEmpty.visibility = View.VISIBLE
            binding.tvEmpty.text = "No results found for \"$query\""
            binding.btnScanFromEmpty.visibility = View.GONE
        } else {
            binding.layoutEmpty.visibility = View.GONE
            binding.rvSearchResults.visibility = View.VISIBLE
            searchResultAdapter.updateResults(results)
            // Prefetch stream URLs for the first 10 results
            for (r in results.take(10)) {
                // Results whose URL yields no video id are skipped. take(10) returns fewer items
                // when there are under ten results.
                YouTubeStreamExtractor.extractVideoId(r.videoUrl)?.let { vid ->
                    YouTubeStreamExtractor.prefetchUrl(vid)
                }
            }
        }
    } catch (e: Exception) {
        binding.progressBar.visibility = View.GONE
        searchResultAdapter.updateResults(emptyList())
        binding.rvSearchResults.visibility = View.GONE
        binding.layoutEmpty.visibility = View.VISIBLE
        binding.tvEmpty.text = "Search error: ${e.message}"
        binding.btnScanFromEmpty.visibility = View.GONE
    }
}
