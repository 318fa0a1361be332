// Stand-in for every online service the app calls, served from one loopback port.
package com.velmetro.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.velmetro.music.utils.BackendManager
import com.velmetro.music.utils.PipedApiHelper
import com.velmetro.music.utils.YouTubeStreamExtractor
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.json.JSONObject

/**
 * One loopback HTTP server for all online services, each under its own prefix:
 * `/piped` (Piped API), `/youtubei/v1` (InnerTube search, next, player), `/music/youtubei/v1`
 * (YouTube Music next), `/complete/search` (suggest), `/vi/<id>/hqdefault.jpg` (thumbnails),
 * `/audio/<id>.m4a|.webm` (Range-aware), `/backend` (app config and FCM tokens) and
 * `/apk/<name>.apk` (update download).
 *
 * `StubServer().start()` binds a free port on 127.0.0.1; [pointAppAtSelf] aims the app's settings at
 * it; [stop] ends it.
 */
class StubServer {

    /** A token the app stored with PUT /backend/fcm_tokens/<key>.json. */
    data class StoredToken(val token: String, val version: String)

    private val audio: Map<String, ByteArray> = mapOf(
        "m4a" to resource("/stub-audio/song.m4a"),
        "webm" to resource("/stub-audio/song.webm")
    )
    private val thumbnails = ConcurrentHashMap<String, ByteArray>()
    private val tokens = ConcurrentHashMap<String, StoredToken>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private lateinit var responses: StubResponses

    /** Path prefixes answered with 503, for making one service fail, e.g. "/piped" or "/youtubei/v1/next". */
    val failing: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** "METHOD path?query" of every request, oldest first. */
    val requestLog: MutableList<String> = CopyOnWriteArrayList()

    /** What GET /backend/app_config.json answers; 404 while null. */
    @Volatile
    var appConfig: JSONObject? = null

    /** Tokens stored through the backend, by device key. */
    val fcmTokens: Map<String, StoredToken> get() = tokens

    var port: Int = 0
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(): StubServer {
        System.setProperty("java.awt.headless", "true")
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.executor = executor
        s.createContext("/") { exchange -> handle(exchange) }
        s.start()
        server = s
        port = s.address.port
        responses = StubResponses(baseUrl, audio)
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    /**
     * Aims every base URL of the app (search, streams, suggestions, backend) at this server and
     * drops streams resolved from an earlier server.
     */
    fun pointAppAtSelf() {
        PipedApiHelper.pipedSearchInstances = listOf("$baseUrl/piped")
        PipedApiHelper.innerTubeBaseUrl = "$baseUrl/youtubei/v1"
        PipedApiHelper.youTubeMusicBaseUrl = "$baseUrl/music/youtubei/v1"
        PipedApiHelper.suggestBaseUrl = baseUrl
        BackendManager.baseUrl = "$baseUrl/backend"
        YouTubeStreamExtractor.clearCache()
    }

    /** Sets the backend's app config; the link defaults to this server's own update APK. */
    fun setAppConfig(latestVersion: String, updateLink: String = apkUrl("velmetro-update")) {
        appConfig = JSONObject().put("latestVersion", latestVersion).put("updateLink", updateLink)
    }

    fun apkUrl(name: String) = "$baseUrl/apk/$name.apk"
    fun watchUrl(videoId: String) = "https://www.youtube.com/watch?v=$videoId"

    // ══════════════════ DISPATCH ══════════════════

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            val method = ex.requestMethod
            requestLog.add("$method $path" + (ex.requestURI.rawQuery?.let { "?$it" } ?: ""))
            if (failing.any { path.startsWith(it) }) return send(ex, 503, "stub: failing on purpose")

            val query = queryParams(ex)
            when {
                method == "GET" && path == "/piped/search" ->
                    json(ex, responses.pipedSearch(StubCatalogue.search(query["q"] ?: "")))
                method == "GET" && path.startsWith("/piped/streams/") -> {
                    val song = StubCatalogue.byId(path.removePrefix("/piped/streams/")) ?: return notFound(ex)
                    json(ex, responses.pipedStreams(song, StubCatalogue.related(song.videoId)!!))
                }
                method == "POST" && path == "/youtubei/v1/search" ->
                    json(ex, responses.innerTubeSearch(StubCatalogue.search(body(ex).optString("query", ""))))
                method == "POST" && path == "/youtubei/v1/next" -> {
                    val song = StubCatalogue.byId(body(ex).optString("videoId", "")) ?: return notFound(ex)
                    json(ex, responses.innerTubeNext(StubCatalogue.related(song.videoId)!!))
                }
                method == "POST" && path == "/youtubei/v1/player" -> {
                    // An unknown id gets 404 here, whereas InnerTube's player answers 200 with an
                    // error playabilityStatus. The 404 is what OnlineApiTest expects in lastError.
                    val song = StubCatalogue.byId(body(ex).optString("videoId", "")) ?: return notFound(ex)
                    json(ex, responses.innerTubePlayer(song))
                }
                method == "POST" && path == "/music/youtubei/v1/next" -> {
                    val song = StubCatalogue.byId(body(ex).optString("videoId", "")) ?: return notFound(ex)
                    json(ex, responses.musicNext(song, StubCatalogue.related(song.videoId)!!))
                }
                method == "GET" && path == "/complete/search" -> {
                    val q = query["q"] ?: ""
                    send(ex, 200, responses.suggestJsonp(q, StubCatalogue.suggest(q)), "text/javascript; charset=UTF-8")
                }
                method == "GET" && path.startsWith("/vi/") && path.endsWith("/hqdefault.jpg") -> {
                    val id = path.removePrefix("/vi/").removeSuffix("/hqdefault.jpg")
                    if (StubCatalogue.byId(id) == null) return notFound(ex)
                    sendBytes(ex, 200, thumbnails.getOrPut(id) { jpeg(id) }, "image/jpeg")
                }
                method == "GET" && path.startsWith("/audio/") -> serveAudio(ex, path.removePrefix("/audio/"))
                method == "GET" && path == "/backend/app_config.json" ->
                    appConfig?.let { json(ex, it) } ?: notFound(ex)
                method == "PUT" && path.startsWith("/backend/fcm_tokens/") && path.endsWith(".json") -> {
                    val key = path.removePrefix("/backend/fcm_tokens/").removeSuffix(".json")
                    val stored = body(ex)
                    // Only token and version are kept, though Firebase stores the whole body it is
                    // sent.
                    tokens[key] = StoredToken(stored.optString("token", ""), stored.optString("version", ""))
                    // Firebase answers a PUT with the data it wrote.
                    json(ex, stored)
                }
                method == "GET" && path.startsWith("/apk/") && path.endsWith(".apk") ->
                    sendBytes(ex, 200, apkBytes(path.removePrefix("/apk/")), "application/vnd.android.package-archive")
                else -> notFound(ex)
            }
        } catch (e: Exception) {
            send(ex, 500, "stub error: ${e.message}")
        }
    }

    // ══════════════════ AUDIO ══════════════════

    /** Serves "<id>.<ext>" from the clip of that extension, honouring a single "bytes=a-b" Range. */
    private fun serveAudio(ex: HttpExchange, name: String) {
        val ext = name.substringAfterLast('.', "")
        val bytes = audio[ext]
        if (bytes == null || StubCatalogue.byId(name.substringBeforeLast('.')) == null) return notFound(ex)
        val type = if (ext == "m4a") "audio/mp4" else "audio/webm"
        ex.responseHeaders.set("Accept-Ranges", "bytes")

        val range = ex.requestHeaders.getFirst("Range")
        val match = range?.let { Regex("""bytes=(\d*)-(\d*)""").matchEntire(it.trim()) }
        if (match == null) return sendBytes(ex, 200, bytes, type)

        val (first, last) = match.destructured
        val total = bytes.size.toLong()
        val start: Long
        val end: Long
        if (first.isEmpty()) {
            // "bytes=-N" asks for the last N bytes.
            start = (total - (last.toLongOrNull() ?: 0)).coerceAtLeast(0)
            end = total - 1
        } else {
            start = first.toLong()
            end = (last.toLongOrNull() ?: (total - 1)).coerceAtMost(total - 1)
        }
        if (start >= total || start > end) {
            ex.responseHeaders.set("Content-Range", "bytes */$total")
            return send(ex, 416, "")
        }
        ex.responseHeaders.set("Content-Range", "bytes $start-$end/$total")
        sendBytes(ex, 206, bytes.copyOfRange(start.toInt(), end.toInt() + 1), type)
    }

    // ══════════════════ GENERATED FILES ══════════════════

    /** A small JPEG in a colour of its own for each id. */
    private fun jpeg(videoId: String): ByteArray {
        val hue = (videoId.hashCode() and 0xffff) / 65535f
        val image = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.getHSBColor(hue, 0.6f, 0.85f)
        g.fillRect(0, 0, 160, 120)
        g.color = Color.getHSBColor(hue, 0.6f, 0.45f)
        g.fillRect(0, 90, 160, 30)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /** A small zip (the container an APK is) naming the file asked for. */
    private fun apkBytes(name: String): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("stub.txt"))
            zip.write("Stand-in update package $name\n".repeat(64).toByteArray())
            zip.closeEntry()
        }
        return out.toByteArray()
    }

    // ══════════════════ HELPERS ══════════════════

    private fun resource(path: String): ByteArray =
        StubServer::class.java.getResourceAsStream(path)?.use { it.readBytes() }
            ?: throw IllegalStateException("Missing stub resource $path")

    private fun queryParams(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }

    private fun body(ex: HttpExchange): JSONObject {
        val text = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun json(ex: HttpExchange, body: JSONObject) = send(ex, 200, body.toString(), "application/json; charset=UTF-8")

    private fun notFound(ex: HttpExchange) = send(ex, 404, "{\"error\":\"not found\"}", "application/json; charset=UTF-8")

    private fun send(ex: HttpExchange, code: Int, text: String, type: String = "text/plain; charset=UTF-8") =
        sendBytes(ex, code, text.toByteArray(Charsets.UTF_8), type)

    private fun sendBytes(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        // -1 tells HttpServer there is no body; otherwise the length becomes Content-Length.
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
