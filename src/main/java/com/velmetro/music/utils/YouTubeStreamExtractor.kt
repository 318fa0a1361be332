/*
 * Turns a YouTube video id into a direct audio stream URL. It tries InnerTube's player endpoint as
 * the ANDROID client first, then each Piped instance's streams endpoint. Both sources feed
 * candidates, which keeps audio entries that have a direct URL, and pick, which chooses by
 * preferred extension and then by bitrate. Successes are cached per video and format, prefetchUrl
 * fills that cache in the background, and lastError records why the latest lookup failed. The HTTP
 * client, the InnerTube base URL and the instance list all come from PipedApiHelper.
 */
package com.velmetro.music.utils

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object YouTubeStreamExtractor {

    private const val TAG = "YouTubeStreamExtractor"

    /**
     * Sent as clientVersion and inside ANDROID_USER_AGENT, so the two stay in step.
     */
    private const val ANDROID_CLIENT_VERSION = "19.09.37"
    private const val ANDROID_USER_AGENT = "com.google.android.youtube/$ANDROID_CLIENT_VERSION (Linux; U; Android 14) gzip"

    /**
     * extension is m4a or webm as set by candidates, bitrate is 0 when the source gave none, and
     * contentLength is -1 when it was missing or did not parse.
     */
    data class ExtractedAudio(
        val url: String,
        val bitrate: Int,
        val extension: String,
        val title: String?,
        val contentLength: Long
    )

    /** Why the last extractAudioUrl returned null; blank after a success. */
    var lastError: String = ""
        /**
         * Only extractAudioUrl writes it, and every call overwrites it, including calls started by
         * prefetchUrl.
         */
        private set

    /**
     * Volatile so that a format set on one thread is seen by extractions running on IO threads.
     */
    @Volatile
    private var preferredFormat = "m4a"

    // Keyed by "<videoId>.<extension>" so a change of preferred format never answers from the
    // cache with the other format.
    private val cache = ConcurrentHashMap<String, ExtractedAudio>()
    /**
     * SupervisorJob keeps one failed prefetch from cancelling the others, and the scope is never
     * cancelled here, so prefetches outlive whoever asked for them.
     */
    private val prefetchScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // watch?v=ID (any position of v), youtu.be/ID and shorts/ID on YouTube hosts only.
    private val videoIdRegex = Regex(
        """^(?:https?://)?(?:(?:www|m|music)\.)?(?:youtube\.com/(?:watch\?(?:[^#]*&)?v=|shorts/)|youtu\.be/)([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])"""
    )

    fun extractVideoId(url: String): String? = videoIdRegex.find(url.trim())?.groupValues?.get(1)

    /**
     * Takes effect on the next extraction or prefetch check; cached entries for the old format
     * stay in the cache.
     */
    fun setPreferredFormat(ext: String) {
        preferredFormat = ext
    }

    /** Forgets every resolved stream; a stream URL only holds for the server that handed it out. */
    internal fun clearCache() = cache.clear()

    /** Resolves the stream in the background so a later extractAudioUrl answers from the cache. */
    fun prefetchUrl(videoId: String) {
        // Skips the launch when the current format is already cached; the launched extraction
        // reads preferredFormat again when it starts.
        if (cache.containsKey("$videoId.$preferredFormat")) return
        prefetchScope.launch { extractAudioUrl(videoId) }
    }

    /**
     * InnerTube's player first, then each Piped instance. Within one source the preferred
     * extension wins when present, else the other; the highest bitrate wins within it.
     */
    suspend fun extractAudioUrl(videoId: String): ExtractedAudio? = withContext(Dispatchers.IO) {
        // Read once, so the cache lookup, the choice of stream and the stored key all use the same
        // format even if setPreferredFormat runs in the meantime.
        val format = preferredFormat
        cache["$videoId.$format"]?.let { return@withContext it }

        val errors = mutableListOf<String>()
        // Any InnerTube exception is noted and turns into null, which sends the lookup on to
        // fromPiped with the same errors list.
        val audio = try {
            fromInnerTube(videoId, format)
        } catch (e: Exception) {
            errors.add("InnerTube: ${e.message}")
            null
        } ?: fromPiped(videoId, format, errors)

        if (audio == null) {
            // Gives, for example, "InnerTube: HTTP 403; Piped <instance>: no audio streams". The
            // fallback text appears only when nothing was recorded, such as when every instance
            // returned a body without audioStreams.
            lastError = errors.joinToString("; ").ifBlank { "No audio streams found" }
            Log.w(TAG, "Extract failed for $videoId: $lastError")
            return@withContext null
        }
        lastError = ""
        // Only successes are cached, so a failed video is looked up again in full next time.
        cache["$videoId.$format"] = audio
        Log.d(TAG, "Extracted $videoId: ${audio.extension} ${audio.bitrate}bps")
        audio
    }

    /**
     * Posts a player request as the ANDROID client. It throws IllegalStateException for a non-2xx
     * status, an empty body, missing adaptiveFormats (using the playability reason when one is
     * given) or no usable audio entry, so it returns a result or throws.
     */
    private fun fromInnerTube(videoId: String, format: String): ExtractedAudio? {
        val body = JSONObject()
            .put(
                "context",
                JSONObject().put(
                    "client",
                    JSONObject()
                        .put("clientName", "ANDROID")
                        .put("clientVersion", ANDROID_CLIENT_VERSION)
                        .put("androidSdkVersion", 34)
                        .put("hl", "en")
                        .put("gl", "US")
                )
            )
            .put("videoId", videoId)
            .put("contentCheckOk", true)
            .put("racyCheckOk", true)
        val request = Request.Builder()
            .url("${PipedApiHelper.innerTubeBaseUrl}/player")
            .header("User-Agent", ANDROID_USER_AGENT)
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        PipedApiHelper.httpClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
            val json = JSONObject(resp.body?.string() ?: throw IllegalStateException("empty body"))
            val formats = json.optJSONObject("streamingData")?.optJSONArray("adaptiveFormats")
                ?: throw IllegalStateException(
                    json.optJSONObject("playabilityStatus")?.optString("reason", "")
                        ?.ifBlank { null } ?: "no streaming data"
                )
            // The title comes from videoDetails and is attached to every candidate; it is null
            // when missing or blank.
            val title = json.optJSONObject("videoDetails")?.optString("title", "")?.ifBlank { null }
            return pick(candidates(formats, "mimeType", title), format)
                ?: throw IllegalStateException("no audio formats with a direct URL")
        }
    }

    /**
     * Tries each instance in turn and returns the first pick. HTTP errors, exceptions and
     * instances without direct-URL audio each add a line to errors, while a null body or a missing
     * audioStreams array moves on silently.
     */
    private fun fromPiped(videoId: String, format: String, errors: MutableList<String>): ExtractedAudio? {
        for (instance in PipedApiHelper.pipedSearchInstances) {
            try {
                val request = Request.Builder()
                    .url("$instance/streams/$videoId")
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36")
                    .header("Accept", "application/json")
                    .build()
                PipedApiHelper.httpClient.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        errors.add("Piped $instance: HTTP ${resp.code}")
                        return@use
                    }
                    val json = JSONObject(resp.body?.string() ?: return@use)
                    val streams = json.optJSONArray("audioStreams") ?: return@use
                    val title = json.optString("title", "").ifBlank { null }
                    // return it exits fromPiped from inside use, which still closes the response.
                    pick(candidates(streams, "mimeType", title), format)?.let { return it }
                    errors.add("Piped $instance: no audio streams")
                }
            } catch (e: Exception) {
                errors.add("Piped $instance: ${e.message}")
            }
        }
        return null
    }

    // Audio entries with a direct URL; InnerTube and Piped both give mimeType, url, bitrate and
    // contentLength (InnerTube as a string).
    private fun candidates(formats: JSONArray, mimeKey: String, title: String?): List<ExtractedAudio> {
        val list = mutableListOf<ExtractedAudio>()
        for (i in 0 until formats.length()) {
            val f = formats.optJSONObject(i) ?: continue
            val mime = f.optString(mimeKey, "")
            if (!mime.startsWith("audio/")) continue
            val url = f.optString("url", "")
            if (url.isBlank()) continue
            // MIME types match by prefix, so audio/mp4 with a codecs suffix counts as m4a; any
            // audio type other than mp4 or webm is dropped by the continue.
            val extension = when {
                mime.startsWith("audio/mp4") -> "m4a"
                mime.startsWith("audio/webm") -> "webm"
                else -> continue
            }
            // contentLength is parsed from its string form, and a missing or unparsable value
            // becomes -1.
            list.add(
                ExtractedAudio(
                    url = url,
                    bitrate = f.optInt("bitrate", 0),
                    extension = extension,
                    title = title,
                    contentLength = f.optString("contentLength", "").toLongOrNull() ?: -1L
                )
            )
        }
        return list
    }

    /**
     * With webm at 160000 and m4a at 128000, format m4a picks the m4a, while a format matching
     * neither falls back to all candidates and picks the webm. An empty list gives null, and equal
     * bitrates keep the earlier entry.
     */
    private fun pick(candidates: List<ExtractedAudio>, format: String): ExtractedAudio? {
        val preferred = candidates.filter { it.extension == format }
        return preferred.ifEmpty { candidates }.maxByOrNull { it.bitrate }
    }
}
