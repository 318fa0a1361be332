/*
 * Re-runs a search for the swipe-to-refresh gesture and stops the refresh spinner however the call
 * ends.
 */
package com.velmetro.music

import android.view.View
import android.widget.Toast
import com.velmetro.music.utils.PipedApiHelper

internal suspend fun MainActivity.performSearchRefresh(query: String) {
    try {
        val results = PipedApiHelper.searchSongs(query)
        binding.swipeRefreshSearch.isRefreshing = false
        // Unlike the initial search, a successful refresh does not prefetch stream URLs.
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
        }
    } catch (e: Exception) {
        // A failure leaves the current list and panel on screen as they were and only shows a
        // toast.
        binding.swipeRefreshSearch.isRefreshing = false
        Toast.makeText(this, "Refresh failed: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
