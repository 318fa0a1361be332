/*
 * Searches for songs and fetches recommendations from YouTube's InnerTube endpoints and from a
 * list of Piped instances, turning each JSON reply into SearchResult entries with a watch URL,
 * title, artist, duration and thumbnail. searchSongs races a Piped search against an InnerTube
 * search and returns the first usable list. The recommendation fetchers post to the next
 * endpoints, and filterRecommendations together with cleanTitleForSearch trims what they return.
 * Every request goes through one shared OkHttpClient and reads the mutable base URLs and instance
 * list, which YouTubeStreamExtractor reads too. JSON is walked with opt calls, so a missing key
 * skips an entry or ends in an empty list rather than throwing.
 */
package com.velmetro.music.utils

import android.util.Log
import com.velmetro.music.model.SearchResult
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton whose var fields are read afresh on each request, so reassigning them redirects
 * later calls without rebuilding anything.
 */
object PipedApiHelper {

    private const val TAG = "PipedApiHelper"

    /**
     * Sent as clientVersion in the context that clientContext builds: the WEB one for search and
     * the watch page, the WEB_REMIX one for YouTube Music.
     */
    private const val WEB_CLIENT_VERSION = "2.20240726.00.00"
    private const val WEB_REMIX_CLIENT_VERSION = "1.20240724.00.00"
    // InnerTube's "Type: Video" search filter.
    private const val VIDEOS_FILTER_PARAMS = "EgIQAQ=="
    /**
     * Sent on each Piped search and on every postJson request.
     */
    private const val USER_AGENT = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36"

    /**
     * Shared with YouTubeStreamExtractor. A connected call that goes 15 seconds without data
     * fails, and redirects are followed, including those that switch between http and https.
     */
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    // Tried in order; the first instance that answers with results wins.
    var pipedSearchInstances: List<String> = listOf(
        "https://pipedapi.kavin.rocks",
        "https://pipedapi.adminforge.de",
        "https://pipedapi.leptons.xyz"
    )
    /**
     * Public vars so the endpoints can be repointed; innerTubeBaseUrl also feeds
     * YouTubeStreamExtractor's player request.
     */
    var innerTubeBaseUrl = "https://www.youtube.com/youtubei/v1"
    var youTubeMusicBaseUrl = "https://music.youtube.com/youtubei/v1"
    var suggestBaseUrl = "https://suggestqueries-clients6.youtube.com"

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    // ══════════════════ SEARCH ══════════════════

    /**
     * Races Piped against InnerTube: the first non-empty list wins, an empty list comes back when
     * both fail or find nothing, and the slower search is cancelled.
     */
    suspend fun searchSongs(query: String): List<SearchResult> {
        // Handed to both racers; a CompletableDeferred takes only its first completion, so
        // whichever racer completes it first decides the answer.
        val winner = CompletableDeferred<List<SearchResult>>()
        // One count per launched racer, passed to both.
        val remaining = AtomicInteger(2)
        // The racers run outside the caller's scope, so a loser stuck in a blocking call does not
        // hold up the winner's answer.
        val raceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val piped = raceScope.launch { searchPipedWinner(query, winner, remaining) }
        val youTube = raceScope.launch { searchYouTubeWinner(query, winner, remaining) }
        try {
            // Suspends until winner is completed; if the caller is cancelled while waiting, the
            // finally block still cancels both racers.
            return winner.await()
        } finally {
            // Cancellation is cooperative, so a racer blocked inside a network call finishes that
            // call before it stops, after this function has already returned.
            piped.cancel()
            youTube.cancel()
        }
    }

    /**
     * Tries each entry of pipedSearchInstances in order and returns the first non-empty list of
     * stream entries. A non-2xx status, a body without items, an empty result or an exception
     * moves on to the next instance, and an empty list comes back when every instance falls
     * through.
     */
    suspend fun searchPipedApi(query: String): List<SearchResult> = withContext(Dispatchers.IO) {
        // Encoded once for all instances; URLEncoder uses form encoding, so a space becomes '+'.
        val encoded = URLEncoder.encode(query, "UTF-8")
        for (instance in pipedSearchInstances) {
            try {
                val request = Request.Builder()
                    .url("$instance/search?q=$encoded&filter=music_songs")
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json")
                    .build()
                httpClient.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        Log.w(TAG, "Piped $instance: HTTP ${resp.code}")
                        // return@use leaves only the use block, which closes the response; the for
                        // loop then tries the next instance.
                        return@use
                    }
                    // A null body or a missing items array also moves on; a body that is not JSON
                    // throws and is caught below.
                    val items = JSONObject(resp.body?.string() ?: return@use).optJSONArray("items")
                        ?: return@use
                    val results = mutableListOf<SearchResult>()
                    for (i in 0 until items.length()) {
                        val item = items.optJSONObject(i) ?: continue
                        // Only entries typed stream are kept; every other type is skipped.
                        if (item.optString("type", "") != "stream") continue
                        // A url of /watch?v=abcdefghijk&list=x gives abcdefghijk; a url without
                        // the prefix passes through up to its first &.
                        val videoId = item.optString("url", "").removePrefix("/watch?v=").substringBefore("&")
                        if (videoId.isBlank()) continue
                        // The hqdefault thumbnail default applies only when the thumbnail key is
                        // missing, and a duration of 0 or less formats to "".
                        results.add(
                            SearchResult(
                                title = item.optString("title", "Unknown"),
                                artist = item.optString("uploaderName", "Unknown"),
                                duration = formatDuration(item.optInt("duration", 0)),
                                thumbnailUrl = item.optString("thumbnail", "https://i.ytimg.com/vi/$videoId/hqdefault.jpg"),
                                videoUrl = "https://www.youtube.com/watch?v=$videoId"
                            )
                        )
                    }
                    // An instance that answered but gave no usable stream entry does not win; the
                    // loop goes on.
                    if (results.isNotEmpty()) {
                        Log.d(TAG, "Piped search via $instance: ${results.size} results")
                        // Returns from withContext, which also ends the loop over instances.
                        return@withContext results
                    }
                }
            } catch (e: Exception) {
                // One instance failing moves the search on to the next.
                Log.w(TAG, "Piped $instance failed: ${e.message}")
            }
        }
        // Reached when every instance failed or found nothing; unlike searchYouTubeInnerTube, the
        // failure shows as an empty list rather than an exception.
        emptyList()
    }

    /** InnerTube web search; an HTTP failure throws so callers can tell it from "no results". */
    suspend fun searchYouTubeInnerTube(query: String): List<SearchResult> = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("context", clientContext("WEB", WEB_CLIENT_VERSION))
            .put("query", query)
            .put("params", VIDEOS_FILTER_PARAMS)
        // postJson throws on a non-2xx status or a null body, and the exception leaves this
        // function uncaught.
        val json = postJson("$innerTubeBaseUrl/search", body)

        val results = mutableListOf<SearchResult>()
        // If any step of this path is missing, the result is an empty list, not an error.
        val sections = json.optJSONObject("contents")
            ?.optJSONObject("twoColumnSearchResultsRenderer")
            ?.optJSONObject("primaryContents")
            ?.optJSONObject("sectionListRenderer")
            ?.optJSONArray("contents") ?: return@withContext results
        // Videos can be spread over several itemSectionRenderer sections; all of them are
        // collected in order, and sections of any other kind are skipped.
        for (s in 0 until sections.length()) {
            val items = sections.optJSONObject(s)
                ?.optJSONObject("itemSectionRenderer")
                ?.optJSONArray("contents") ?: continue
            for (i in 0 until items.length()) {
                // Shelves, channels and ads sit between the videos; only videoRenderer entries
                // count.
                val video = items.optJSONObject(i)?.optJSONObject("videoRenderer") ?: continue
                val videoId = video.optString("videoId", "")
                if (videoId.isBlank()) continue
                // The duration is InnerTube's own simpleText passed through as given, and it is
                // empty when lengthText is absent.
                results.add(
                    SearchResult(
                        title = firstRunText(video.optJSONObject("title")) ?: "Unknown",
                        artist = firstRunText(video.optJSONObject("ownerText")) ?: "Unknown",
                        duration = video.optJSONObject("lengthText")?.optString("simpleText", "") ?: "",
                        thumbnailUrl = lastThumbnail(video, videoId),
                        videoUrl = "https://www.youtube.com/watch?v=$videoId"
                    )
                )
            }
        }
        Log.d(TAG, "InnerTube search: ${results.size} results")
        results
    }

    /**
     * Forwards to relatedStreams with the title first and the id second.
     */
    suspend fun getRelatedStreams(videoId: String, currentTitle: String): List<SearchResult> =
        relatedStreams(currentTitle, videoId)

    suspend fun getSearchSuggestions(query: String): List<String> = searchSuggestions(query)

    // ══════════════════ RECOMMENDATIONS ══════════════════

    /** YouTube Music's radio queue for [videoId]; throws on an HTTP failure. */
    fun fetchYouTubeMusicRecommendations(videoId: String): List<SearchResult> {
        val body = JSONObject()
            .put("context", clientContext("WEB_REMIX", WEB_REMIX_CLIENT_VERSION))
            .put("videoId", videoId)
            .put("playlistId", "RDAMVM$videoId")
        // Blocks the calling thread on the network, because there is no withContext here. The body
        // names the WEB_REMIX client and sends the id both as videoId and inside playlistId.
        val json = postJson("$youTubeMusicBaseUrl/next", body)

        val results = mutableListOf<SearchResult>()
        // Only the first tab is read; a missing step anywhere yields an empty list.
        val contents = json.optJSONObject("contents")
            ?.optJSONObject("singleColumnMusicWatchNextResultsRenderer")
            ?.optJSONObject("tabbedRenderer")
            ?.optJSONObject("watchNextTabbedResultsRenderer")
            ?.optJSONArray("tabs")?.optJSONObject(0)
            ?.optJSONObject("tabRenderer")
            ?.optJSONObject("content")
            ?.optJSONObject("musicQueueRenderer")
            ?.optJSONObject("content")
            ?.optJSONObject("playlistPanelRenderer")
            ?.optJSONArray("contents") ?: return results
        for (i in 0 until contents.length()) {
            val video = contents.optJSONObject(i)?.optJSONObject("playlistPanelVideoRenderer") ?: continue
            val id = video.optString("videoId", "")
            if (id.isBlank()) continue
            // Here lengthText carries runs rather than simpleText, so firstRunText reads it; the
            // artist is the first run of shortBylineText.
            results.add(
                SearchResult(
                    title = firstRunText(video.optJSONObject("title")) ?: "Unknown",
                    artist = firstRunText(video.optJSONObject("shortBylineText")) ?: "Unknown",
                    duration = firstRunText(video.optJSONObject("lengthText")) ?: "",
                    thumbnailUrl = lastThumbnail(video, id),
                    videoUrl = "https://www.youtube.com/watch?v=$id"
                )
            )
        }
        return results
    }

    /** The "up next" column of the YouTube watch page for [videoId]; throws on an HTTP failure. */
    fun fetchYouTubeNextRecommendations(videoId: String): List<SearchResult> {
        val body = JSONObject()
            .put("context", clientContext("WEB", WEB_CLIENT_VERSION))
            .put("videoId", videoId)
        // Blocks like the YouTube Music fetch, and postJson's exceptions pass straight through to
        // the caller.
        val json = postJson("$innerTubeBaseUrl/next", body)

        val results = mutableListOf<SearchResult>()
        val items = json.optJSONObject("contents")
            ?.optJSONObject("twoColumnWatchNextResults")
            ?.optJSONObject("secondaryResults")
            ?.optJSONObject("secondaryResults")
            ?.optJSONArray("results") ?: return results
        for (i in 0 until items.length()) {
            // Only compactVideoRenderer entries count; other kinds in the sidebar list are
            // skipped.
            val video = items.optJSONObject(i)?.optJSONObject("compactVideoRenderer") ?: continue
            val id = video.optString("videoId", "")
            if (id.isBlank()) continue
            // The title here is read as a simpleText object rather than runs, and a title object
            // without simpleText gives Unknown.
            results.add(
                SearchResult(
                    title = video.optJSONObject("title")?.optString("simpleText", "Unknown") ?: "Unknown",
                    artist = firstRunText(video.optJSONObject("longBylineText")) ?: "Unknown",
                    duration = video.optJSONObject("lengthText")?.optString("simpleText", "") ?: "",
                    thumbnailUrl = lastThumbnail(video, id),
                    videoUrl = "https://www.youtube.com/watch?v=$id"
                )
            )
        }
        return results
    }

    /** Drops the current video, other uploads of the same title, and repeated video ids. */
    fun filterRecommendations(
        results: List<SearchResult>,
        currentVideoId: String,
        cleanedCurrentTitle: String
    ): List<SearchResult> {
        // Seeded with the current id, so the current video is dropped the same way as a repeat.
        val seen = mutableSetOf(currentVideoId)
        // filter keeps the input order, so the first entry with a given id survives. Because &&
        // short-circuits, an entry dropped for its title never records its id, and a later entry
        // with that id and a different title can still pass.
        return results.filter { result ->
            val id = YouTubeStreamExtractor.extractVideoId(result.videoUrl) ?: result.videoUrl
            // cleanedCurrentTitle is compared as given, so the caller must already have run it
            // through cleanTitleForSearch.
            cleanTitleForSearch(result.title) != cleanedCurrentTitle && seen.add(id)
        }
    }

    /** "Artist - Song (Official Video) [Lyrics]" gives "artist - song". */
    fun cleanTitleForSearch(title: String): String =
        title.replace(Regex("""\([^)]*\)|\[[^\]]*]"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim()
            .lowercase()

    /** "Artist - Song" gives "Artist"; a title without " - " gives "". */
    fun extractArtist(title: String): String =
        if (title.contains(" - ")) title.substringBefore(" - ").trim() else ""

    // ══════════════════ HELPERS ══════════════════

    private fun clientContext(clientName: String, clientVersion: String): JSONObject =
        JSONObject().put(
            "client",
            JSONObject()
                .put("clientName", clientName)
                .put("clientVersion", clientVersion)
                .put("hl", "en")
                .put("gl", "US")
        )

    /**
     * Handles every InnerTube POST. The body is sent as JSON with USER_AGENT. A non-2xx status or
     * a null body throws IllegalStateException naming the URL, and a body that is not JSON throws
     * from the JSONObject constructor. The return inside use still closes the response.
     */
    private fun postJson(url: String, body: JSONObject): JSONObject {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .header("Content-Type", "application/json")
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        httpClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code} from $url")
            return JSONObject(resp.body?.string() ?: throw IllegalStateException("Empty body from $url"))
        }
    }

    /**
     * Returns the text of the first run. It is null when the object, the runs array or the first
     * run is missing, or when the text is blank, so the callers' ?: defaults apply.
     */
    private fun firstRunText(text: JSONObject?): String? =
        text?.optJSONArray("runs")?.optJSONObject(0)?.optString("text", "")?.ifBlank { null }

    // The last thumbnail in the list is the largest.
    private fun lastThumbnail(renderer: JSONObject, videoId: String): String {
        val thumbs: JSONArray? = renderer.optJSONObject("thumbnail")?.optJSONArray("thumbnails")
        // On an empty array length() - 1 is -1 and optJSONObject returns null, so the hqdefault
        // URL built from videoId is used.
        val url = thumbs?.optJSONObject(thumbs.length() - 1)?.optString("url", "") ?: ""
        return url.ifBlank { "https://i.ytimg.com/vi/$videoId/hqdefault.jpg" }
    }

    // 245 seconds gives "4:05"; an unknown duration gives "".
    private fun formatDuration(seconds: Int): String =
        if (seconds > 0) "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}" else ""
}
