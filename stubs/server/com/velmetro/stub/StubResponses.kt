// Stand-in for the response bodies of Piped, InnerTube and YouTube Music, in their real JSON shapes.
package com.velmetro.stub

import org.json.JSONArray
import org.json.JSONObject

/** Builds each service's JSON for catalogue songs; [base] is the server's own http://host:port. */
internal class StubResponses(private val base: String, private val audio: Map<String, ByteArray>) {

    private val lengthText: String =
        "${StubCatalogue.DURATION_SECONDS / 60}:${(StubCatalogue.DURATION_SECONDS % 60).toString().padStart(2, '0')}"

    fun thumbnailUrl(s: StubSong) = "$base/vi/${s.videoId}/hqdefault.jpg"
    fun audioUrl(s: StubSong, ext: String) = "$base/audio/${s.videoId}.$ext"

    /**
     * The bitrate is worked out from the clip's size over 62 seconds, not taken from the stream.
     * For example, a 496000-byte clip gives 496000 × 8 / 62 = 64000.
     */
    private fun bitrate(ext: String) = (audio.getValue(ext).size * 8L / StubCatalogue.DURATION_SECONDS).toInt()
    /**
     * Unlike the real services, which report actual view counts, this stub makes a count from the
     * id's hash, between 1000 and 1000 + 0xfffff.
     */
    private fun views(s: StubSong) = 1000L + (s.videoId.hashCode() and 0xfffff)

    private fun runs(text: String) = JSONObject().put("runs", JSONArray().put(JSONObject().put("text", text)))
    private fun simple(text: String) = JSONObject().put("simpleText", text)
    private fun thumbnails(s: StubSong) = JSONObject().put(
        "thumbnails",
        JSONArray().put(JSONObject().put("url", thumbnailUrl(s)).put("width", 160).put("height", 120))
    )

    // ══════════════════ PIPED ══════════════════

    private fun pipedItem(s: StubSong) = JSONObject()
        .put("url", "/watch?v=${s.videoId}")
        .put("type", "stream")
        .put("title", s.title)
        .put("thumbnail", thumbnailUrl(s))
        .put("uploaderName", s.artist)
        .put("uploaderUrl", "/channel/UC${s.artist.replace(" ", "")}")
        .put("uploadedDate", "1 year ago")
        .put("duration", StubCatalogue.DURATION_SECONDS)
        .put("views", views(s))
        .put("uploaderVerified", false)
        .put("isShort", false)

    /**
     * Setting "nextpage" to null means the search result never has a further page.
     */
    fun pipedSearch(results: List<StubSong>) = JSONObject()
        .put("items", JSONArray().apply { results.forEach { put(pipedItem(it)) } })
        .put("nextpage", JSONObject.NULL)
        .put("corrected", false)

    private fun pipedAudioStream(s: StubSong, ext: String, mime: String, codec: String) = JSONObject()
        .put("url", audioUrl(s, ext))
        .put("format", if (ext == "m4a") "M4A" else "WEBMA_OPUS")
        .put("quality", "${bitrate(ext) / 1000} kbps")
        .put("mimeType", mime)
        .put("codec", codec)
        .put("bitrate", bitrate(ext))
        .put("contentLength", audio.getValue(ext).size)
        .put("videoOnly", false)

    fun pipedStreams(s: StubSong, related: List<StubSong>) = JSONObject()
        .put("title", s.title)
        .put("uploader", s.artist)
        .put("thumbnailUrl", thumbnailUrl(s))
        .put("duration", StubCatalogue.DURATION_SECONDS)
        .put("views", views(s))
        .put(
            "audioStreams", JSONArray()
                .put(pipedAudioStream(s, "m4a", "audio/mp4", "mp4a.40.2"))
                .put(pipedAudioStream(s, "webm", "audio/webm", "opus"))
        )
        .put("videoStreams", JSONArray())
        .put("relatedStreams", JSONArray().apply { related.forEach { put(pipedItem(it)) } })

    // ══════════════════ INNERTUBE ══════════════════

    fun innerTubeSearch(results: List<StubSong>): JSONObject {
        val videos = JSONArray()
        for (s in results) {
            videos.put(
                JSONObject().put(
                    "videoRenderer", JSONObject()
                        .put("videoId", s.videoId)
                        .put("thumbnail", thumbnails(s))
                        .put("title", runs(s.title))
                        .put("ownerText", runs(s.artist))
                        .put("lengthText", simple(lengthText))
                        .put("viewCountText", simple("${views(s)} views"))
                )
            )
        }
        val section = JSONObject().put("itemSectionRenderer", JSONObject().put("contents", videos))
        return JSONObject()
            .put("estimatedResults", results.size.toString())
            .put(
                "contents", JSONObject().put(
                    "twoColumnSearchResultsRenderer", JSONObject().put(
                        "primaryContents", JSONObject().put(
                            "sectionListRenderer", JSONObject().put("contents", JSONArray().put(section))
                        )
                    )
                )
            )
    }

    fun innerTubeNext(related: List<StubSong>): JSONObject {
        val results = JSONArray()
        for (s in related) {
            results.put(
                JSONObject().put(
                    "compactVideoRenderer", JSONObject()
                        .put("videoId", s.videoId)
                        .put("thumbnail", thumbnails(s))
                        .put("title", simple(s.title))
                        .put("longBylineText", runs(s.artist))
                        .put("lengthText", simple(lengthText))
                )
            )
        }
        return JSONObject().put(
            "contents", JSONObject().put(
                "twoColumnWatchNextResults", JSONObject().put(
                    "secondaryResults", JSONObject().put(
                        "secondaryResults", JSONObject().put("results", results)
                    )
                )
            )
        )
    }

    private fun playerFormat(s: StubSong, itag: Int, ext: String, mime: String) = JSONObject()
        .put("itag", itag)
        .put("url", audioUrl(s, ext))
        .put("mimeType", mime)
        .put("bitrate", bitrate(ext))
        .put("averageBitrate", bitrate(ext))
        .put("contentLength", audio.getValue(ext).size.toString())
        .put("approxDurationMs", (StubCatalogue.DURATION_SECONDS * 1000L).toString())
        .put("audioQuality", "AUDIO_QUALITY_LOW")
        .put("audioChannels", 1)

    /**
     * The format URLs point at this server's /audio path, unlike the real player response, and the
     * values for expiry and quality are fixed.
     */
    fun innerTubePlayer(s: StubSong) = JSONObject()
        .put("playabilityStatus", JSONObject().put("status", "OK"))
        .put(
            "streamingData", JSONObject()
                .put("expiresInSeconds", "21540")
                .put(
                    "adaptiveFormats", JSONArray()
                        .put(playerFormat(s, 140, "m4a", "audio/mp4; codecs=\"mp4a.40.2\""))
                        .put(playerFormat(s, 251, "webm", "audio/webm; codecs=\"opus\""))
                )
        )
        .put(
            "videoDetails", JSONObject()
                .put("videoId", s.videoId)
                .put("title", s.title)
                .put("author", s.artist)
                .put("lengthSeconds", StubCatalogue.DURATION_SECONDS.toString())
                .put("thumbnail", thumbnails(s))
        )

    // ══════════════════ YOUTUBE MUSIC ══════════════════

    /** The radio queue: the seed song first, as the real one starts, then the related songs. */
    fun musicNext(current: StubSong, related: List<StubSong>): JSONObject {
        val contents = JSONArray()
        for (s in listOf(current) + related) {
            contents.put(
                JSONObject().put(
                    "playlistPanelVideoRenderer", JSONObject()
                        .put("videoId", s.videoId)
                        .put("title", runs(s.song))
                        .put("shortBylineText", runs(s.artist))
                        .put("lengthText", runs(lengthText))
                        .put("thumbnail", thumbnails(s))
                        .put("selected", s == current)
                )
            )
        }
        val queue = JSONObject().put(
            "musicQueueRenderer", JSONObject().put(
                "content", JSONObject().put(
                    "playlistPanelRenderer", JSONObject()
                        .put("playlistId", "RDAMVM${current.videoId}")
                        .put("contents", contents)
                )
            )
        )
        val tab = JSONObject().put("tabRenderer", JSONObject().put("title", "Up next").put("content", queue))
        return JSONObject().put(
            "contents", JSONObject().put(
                "singleColumnMusicWatchNextResultsRenderer", JSONObject().put(
                    "tabbedRenderer", JSONObject().put(
                        "watchNextTabbedResultsRenderer", JSONObject().put("tabs", JSONArray().put(tab))
                    )
                )
            )
        )
    }

    // ══════════════════ SUGGEST ══════════════════

    /** JSONP as the real endpoint sends it: the query, then [text, 0, [512]] per suggestion. */
    fun suggestJsonp(query: String, suggestions: List<String>): String {
        val entries = JSONArray()
        suggestions.forEach { entries.put(JSONArray().put(it).put(0).put(JSONArray().put(512))) }
        val payload = JSONArray().put(query).put(entries).put(JSONObject().put("k", 1).put("q", "stub"))
        return "window.google.ac.h($payload)"
    }
}
