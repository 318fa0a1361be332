/*
 * Builds a recommendation list for the track with the given video id by trying up to four sources
 * in turn and returning the first non-empty output of filterRecommendations. Failures of the
 * YouTube Music and YouTube "next" fetchers are caught so the next source is tried. The artist
 * step searches for the artist that extractArtist takes from the title. The last step walks
 * pipedSearchInstances and parses each instance's relatedStreams JSON itself. Every source is
 * filtered with the same video id and cleaned title, and the result is empty only when all of them
 * yield nothing.
 */
package com.velmetro.music.utils

import android.util.Log
import com.velmetro.music.model.SearchResult
import com.velmetro.music.utils.PipedApiHelper.cleanTitleForSearch
import com.velmetro.music.utils.PipedApiHelper.extractArtist
import com.velmetro.music.utils.PipedApiHelper.fetchYouTubeMusicRecommendations
import com.velmetro.music.utils.PipedApiHelper.fetchYouTubeNextRecommendations
import com.velmetro.music.utils.PipedApiHelper.filterRecommendations
import com.velmetro.music.utils.PipedApiHelper.httpClient
import com.velmetro.music.utils.PipedApiHelper.pipedSearchInstances
import com.velmetro.music.utils.PipedApiHelper.searchYouTubeInnerTube
import okhttp3.Request
import org.json.JSONObject

/**
 * Has the same value as the tag in the other helper files, so their log lines share one tag.
 */
private const val TAG = "PipedApiHelper"

/**
 * Get recommendations for a song.
 * Priority: YouTube Music next → YouTube next → Artist search → Piped related
 */
internal suspend fun relatedStreams(currentTitle: String, videoId: String): List<SearchResult> {
    // Cleaned once here and reused by every filterRecommendations call below.
    val cleanedCurrent = cleanTitleForSearch(currentTitle)
    
    // 1. Try YouTube Music "next"
    val ytMusicRecs = try {
        fetchYouTubeMusicRecommendations(videoId)
    } catch (e: Exception) {
        Log.w(TAG, "YT Music next failed: ${e.message}")
        emptyList()
    }
    if (ytMusicRecs.isNotEmpty()) {
        val filtered = filterRecommendations(ytMusicRecs, videoId, cleanedCurrent)
        if (filtered.isNotEmpty()) {
            Log.d(TAG, "Recommendations via YT Music: ${filtered.size}")
            return filtered
        }
    }

    // 2. Try YouTube regular "next" as backup
    val ytRecs = try {
        fetchYouTubeNextRecommendations(videoId)
    } catch (e: Exception) {
        Log.w(TAG, "YT next failed: ${e.message}")
        emptyList()
    }
    if (ytRecs.isNotEmpty()) {
        val filtered = filterRecommendations(ytRecs, videoId, cleanedCurrent)
        if (filtered.isNotEmpty()) {
            Log.d(TAG, "Recommendations via YT next: ${filtered.size}")
            return filtered
        }
    }

    // 3. Search for more songs by the same artist
    val artist = extractArtist(currentTitle)
    // A blank artist skips this step. The search here is not inside a try, so an exception from it
    // propagates to the caller instead of falling through to the Piped step.
    if (artist.isNotBlank()) {
        val query = "$artist songs"
        Log.d(TAG, "Searching artist: $query")
        val artistResults = searchYouTubeInnerTube(query)
        val filtered = filterRecommendations(artistResults, videoId, cleanedCurrent)
        if (filtered.isNotEmpty()) {
            Log.d(TAG, "Recommendations via artist search: ${filtered.size}")
            return filtered
        }
    }

    // 4. Fallback to Piped related-streams
    for (instance in pipedSearchInstances) {
        try {
            val url = "$instance/streams/$videoId"
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36")
                .header("Accept", "application/json")
                .build()
            
            val response = httpClient.newCall(request).execute()
            // use closes the response on every path, including the return from inside the lambda.
            response.use { resp ->
                if (resp.isSuccessful) {
                    // A missing body or relatedStreams array ends this instance, and the next one
                    // is tried.
                    val body = resp.body?.string() ?: return@use
                    val json = JSONObject(body)
                    val related = json.optJSONArray("relatedStreams") ?: return@use
                    
                    val results = mutableListOf<SearchResult>()
                    // Only the first 20 entries are read, whatever their type.
                    for (i in 0 until minOf(related.length(), 20)) {
                        try {
                            val item = related.getJSONObject(i)
                            val type = item.optString("type", "")
                            if (type != "stream") continue
                            
                            val rawUrl = item.optString("url", "")
                            // For example, "/watch?v=abc123&t=30" becomes "abc123".
                            val extractedId = rawUrl.removePrefix("/watch?v=").substringBefore("&")
                            if (extractedId.isBlank()) continue
                            
                            // A missing duration reads as 0, which passes the shorts check and
                            // yields an empty duration string.
                            val durationSec = item.optInt("duration", 0)
                            // Skip shorts
                            if (durationSec in 1..59) continue
                            
                            val finalUrl = "https://www.youtube.com/watch?v=$extractedId"
                            val mins = durationSec / 60
                            val secs = durationSec % 60
                            // For 185 seconds this gives "3:05".
                            val durationStr = if (durationSec > 0) "$mins:${secs.toString().padStart(2, '0')}" else ""
                            
                            // When the item has no thumbnail, the standard hqdefault image for the
                            // extracted id is used.
                            results.add(
                                SearchResult(
                                    title = item.optString("title", "Unknown"),
                                    artist = item.optString("uploaderName", "Unknown"),
                                    duration = durationStr,
                                    thumbnailUrl = item.optString("thumbnail", "https://i.ytimg.com/vi/$extractedId/hqdefault.jpg"),
                                    videoUrl = finalUrl
                                )
                            )
                        } catch (e: Exception) {
                            // A bad entry is logged and skipped, and the entries already parsed
                            // are kept.
                            Log.w(TAG, "Related parse error: ${e.message}")
                        }
                    }
                    
                    val filtered = filterRecommendations(results, videoId, cleanedCurrent)
                    if (filtered.isNotEmpty()) {
                        Log.d(TAG, "Related from $instance: ${filtered.size} results")
                        return filtered
                    }
                }
            }
        } catch (e: Exception) {
            // Network, HTTP and JSON errors for one instance are logged, and the next instance is
            // tried.
            Log.w(TAG, "Related from $instance failed: ${e.message}")
        }
    }
    
    return emptyList()
}
