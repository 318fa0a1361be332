package com.velmetro.music.utils

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray

private const val TAG = "PipedApiHelper"

/**
 * Get search suggestions from YouTube autocomplete.
 */
internal suspend fun searchSuggestions(query: String): List<String> {
    val suggestions = mutableListOf<String>()

    try {
        val encoded = URLEncoder.encode(query, "UTF-8")
        val url = "${PipedApiHelper.suggestBaseUrl}/complete/search?client=youtube&ds=yt&q=$encoded"
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 4000
        conn.readTimeout = 4000
        conn.setRequestProperty("User-Agent", "Mozilla/5.0")
        
        if (conn.responseCode == 200) {
            val response = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
            
            // Response is JSONP: extract the JSON array from the callback wrapper
            val jsonStart = response.indexOf("(")
            val jsonEnd = response.lastIndexOf(")")
            if (jsonStart >= 0 && jsonEnd > jsonStart) {
                val jsonStr = response.substring(jsonStart + 1, jsonEnd)
                val arr = JSONArray(jsonStr)
                if (arr.length() > 1) {
                    // Index 0 echoes the query; index 1 holds entries whose first element is the
                    // suggestion text.
                    val suggestionsArr = arr.getJSONArray(1)
                    // At most ten suggestions are returned.
                    for (i in 0 until minOf(suggestionsArr.length(), 10)) {
                        suggestions.add(suggestionsArr.getJSONArray(i).getString(0))
                    }
                }
            }
        }
        // Skipped when an exception is thrown (the reader is closed by then); any failure yields
        // whatever was collected, possibly an empty list.
        conn.disconnect()
    } catch (e: Exception) {
        Log.w(TAG, "Suggestions error: ${e.message}")
    }

    return suggestions
}
