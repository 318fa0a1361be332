/*
 * Downloads the audio of a YouTube video into the device's public Music folder and returns the
 * saved file. downloadSong drives the whole path: it resolves a stream URL through
 * YouTubeStreamExtractor, probes that URL for size and byte-range support, then downloads in four
 * parallel ranged chunks or as one plain stream, optionally converts to MP3, and finally stores
 * the file by direct write or through the MediaStore depending on the Android version. All HTTP
 * requests share one OkHttp client and one header set, and progress reaches the caller through
 * onProgress. storageSubfolder and lastErrorDetail are object-wide state shared by every call.
 */
package com.velmetro.music.utils

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.velmetro.music.data.DownloadFormat
import com.velmetro.music.data.MusicDataManager
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object YtDlpHelper {

    private const val TAG = "YtDlpHelper"

    /**
     * Folder name under the public Music directory, read by the direct-write, MediaStore and
     * legacy save paths, so changing it affects the next download in all three.
     */
    var storageSubfolder: String = "Velmetro"

    /**
     * Read buffer size for both download paths and the buffered file writer: 131072 bytes.
     */
    private const val CHUNK_BUFFER_SIZE = 128 * 1024
    /**
     * Number of parallel ranged requests used when the server answers range requests and the file
     * is large enough.
     */
    private const val NUM_CHUNKS = 4

    /**
     * One client is shared by the probe, every chunk and the single-stream download. Redirects are
     * followed, including between http and https, and failed connections are retried.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Reset at the start of each downloadSong call and set only on some failure paths, so it
     * describes the latest call made through this object and can stay empty when a download fails.
     */
    var lastErrorDetail: String = ""
        private set

    /**
     * Returns a builder instead of a finished request, so probeUrl and downloadChunk can add their
     * own Range header before build(). The Accept-Encoding value of identity also stops OkHttp
     * from adding gzip transparently, which keeps byte ranges and lengths in raw file bytes.
     */
    private fun buildRequest(url: String): Request.Builder {
        return Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; SM-S928B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36")
            .header("Accept", "*/*")
            .header("Accept-Encoding", "identity")
            .header("Connection", "keep-alive")
            .header("Referer", "https://www.youtube.com/")
            .header("Origin", "https://www.youtube.com")
    }

    // ══════════════════ MAIN DOWNLOAD ══════════════════

    suspend fun downloadSong(
        context: Context,
        videoUrl: String,
        songTitle: String? = null,
        onProgress: (Float, String) -> Unit
    ): File? = withContext(Dispatchers.IO) {
        // Any exception below ends in the catch at the bottom and makes the call return null. This
        // includes exceptions that singleThreadDownload rethrows.
        try {
            lastErrorDetail = ""

            val videoId = YouTubeStreamExtractor.extractVideoId(videoUrl)
            if (videoId == null) {
                lastErrorDetail = "Invalid video URL"
                Log.e(TAG, "Could not extract video ID from: $videoUrl")
                return@withContext null
            }

            Log.d(TAG, "Extracting audio for video: $videoId")
            // Status-only updates pass a progress of -2 with text, and failures pass -1. Real
            // percentages are sent only from the download loops.
            onProgress(-2f, "Extracting audio...")

            val format = MusicDataManager.downloadFormat
            // For MP3 the m4a stream is fetched and converted after the download. Every other
            // format asks the extractor for its own extension directly.
            val preferredExt = when (format) {
                DownloadFormat.MP3 -> "m4a"
                else -> format.extension
            }
            YouTubeStreamExtractor.setPreferredFormat(preferredExt)
            val audio = YouTubeStreamExtractor.extractAudioUrl(videoId)
            if (audio == null) {
                val detail = YouTubeStreamExtractor.lastError.ifBlank { "No audio streams found" }
                lastErrorDetail = "Audio extract failed: $detail"
                Log.e(TAG, "Could not extract audio stream URL: $detail")
                onProgress(-1f, "Extract failed: $detail")
                return@withContext null
            }

            Log.d(TAG, "Got audio URL: ${audio.bitrate}bps ${audio.extension}")
            onProgress(-2f, "Starting download...")

            val rawTitle = songTitle ?: audio.title ?: "download"
            // Strips characters that are not allowed in file names, for example "AC/DC: Back?"
            // becomes "ACDC Back". A title made only of such characters or spaces falls back to
            // "download".
            val safeTitle = rawTitle.replace(Regex("""[<>:"/\\|?*]"""), "").trim()
                .ifEmpty { "download" }

            val filename = "$safeTitle.${audio.extension}"
            val mimeType = when (audio.extension) {
                "m4a" -> "audio/mp4"
                "webm" -> "audio/webm"
                "ogg" -> "audio/ogg"
                else -> "audio/mpeg"
            }

            // Below Android Q the file goes straight into the public Music folder under a ".part"
            // name and is renamed when finished. From Q on it goes to a timestamp-named file in
            // the app cache and is later copied in through the MediaStore.
            val useDirectWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

            val downloadTarget: File
            val finalFile: File?
            if (useDirectWrite) {
                val musicDownloadDir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                    storageSubfolder
                )
                if (!musicDownloadDir.exists()) musicDownloadDir.mkdirs()
                finalFile = File(musicDownloadDir, filename)
                downloadTarget = File(musicDownloadDir, "$filename.part")
                Log.d(TAG, "Legacy direct-write via .part file: ${downloadTarget.absolutePath}")
            } else {
                val cacheDownloadDir = File(context.cacheDir, "music_downloads")
                if (!cacheDownloadDir.exists()) cacheDownloadDir.mkdirs()
                downloadTarget = File(cacheDownloadDir, "download_${System.currentTimeMillis()}.${audio.extension}")
                finalFile = null
            }

            // With a known length from extraction, only range support is probed. Otherwise the
            // size also comes from the probe and may be -1.
            val (totalBytes, rangeSupport) = probeUrl(audio.url, audio.contentLength)

            // Splitting is used only above 500000 bytes with range support. A size of -1 or a
            // server that ignores Range always takes the single-stream path.
            if (rangeSupport && totalBytes > 500_000) {
                Log.d(TAG, "Multi-threaded download: $totalBytes bytes, $NUM_CHUNKS chunks")
                val result = multiThreadDownload(audio.url, downloadTarget, totalBytes, onProgress)
                if (!result) {
                    Log.w(TAG, "Multi-thread failed, falling back to single-thread")
                    // The failed attempt already deletes the file. This delete covers the case
                    // where it failed after being recreated, and the fallback then writes a fresh
                    // file at the same path.
                    downloadTarget.delete()
                    val fallback = singleThreadDownload(audio, downloadTarget, onProgress)
                    if (fallback == null) return@withContext null
                }
            } else {
                Log.d(TAG, "Single-thread download (totalBytes=$totalBytes, rangeSupport=$rangeSupport)")
                val fallback = singleThreadDownload(audio, downloadTarget, onProgress)
                if (fallback == null) return@withContext null
            }

            // Both download paths leave the data in downloadTarget, so success is judged only by
            // that file existing and being non-empty.
            if (downloadTarget.exists() && downloadTarget.length() > 0) {
                Log.d(TAG, "Downloaded ${downloadTarget.length()} bytes")

                // Convert to MP3 if requested
                val finalSource: File
                val finalName: String
                val finalMime: String
                if (format == DownloadFormat.MP3) {
                    onProgress(-2f, "Converting to MP3...")
                    val quality = MusicDataManager.downloadQuality
                    // Converts the quality from bits to kilobits per second and clamps it: 256000
                    // gives 256, 32000 gives 32 and then 64, and 500000 gives 500 and then 320.
                    val bitrateKbps = (quality.bitrate / 1000).coerceIn(64, 320)
                    val mp3File = File(context.cacheDir, "mp3_${System.currentTimeMillis()}.mp3")
                    val ok = Mp3Converter.convertToMp3(downloadTarget, mp3File, bitrateKbps)
                    // The downloaded m4a is deleted whether or not the conversion worked, so a
                    // failed conversion leaves no file behind.
                    downloadTarget.delete()
                    if (!ok || !mp3File.exists() || mp3File.length() == 0L) {
                        mp3File.delete()
                        lastErrorDetail = "MP3 conversion failed"
                        Log.e(TAG, lastErrorDetail)
                        return@withContext null
                    }
                    finalSource = mp3File
                    finalName = "$safeTitle.mp3"
                    finalMime = "audio/mpeg"
                } else {
                    finalSource = downloadTarget
                    finalName = filename
                    finalMime = mimeType
                }

                // Only the pre-Q branch sets finalFile, so this block handles every direct-write
                // download, and the MediaStore save below is reached only from Q on.
                if (useDirectWrite && finalFile != null) {
                    // For MP3: finalFile is the original name, need to rename to .mp3
                    // Use finalSource/finalName/finalMime for the actual file
                    val actualFinalFile = File(finalFile.parentFile ?: finalFile, finalName)
                    // Clears an earlier file with the same name so renameTo, which may fail when
                    // the target exists, can succeed.
                    if (actualFinalFile.exists()) actualFinalFile.delete()
                    val renamed = finalSource.renameTo(actualFinalFile)
                    // Rename can fail across file systems, for example when the MP3 was converted
                    // in the app cache, so the file is copied and the source removed instead.
                    if (!renamed) {
                        finalSource.copyTo(actualFinalFile, overwrite = true)
                        finalSource.delete()
                    }
                    if (actualFinalFile.exists() && actualFinalFile.length() > 0) {
                        Log.d(TAG, "Direct write complete: ${actualFinalFile.absolutePath}")
                        scanFile(context, actualFinalFile)
                        return@withContext actualFinalFile
                    } else {
                        Log.e(TAG, "Failed to finalize download file")
                        return@withContext null
                    }
                }

                // The cache copy is deleted right after saving, whether or not the save worked. A
                // null result falls through to the final return null.
                val savedFile = saveToMusic(context, finalSource, finalName, finalMime)
                finalSource.delete()
                if (savedFile != null) {
                    Log.d(TAG, "Saved to Music: ${savedFile.absolutePath}")
                    scanFile(context, savedFile)
                    return@withContext savedFile
                }

            } else {
                Log.e(TAG, "Downloaded file is empty")
                downloadTarget.delete()
            }

            return@withContext null
        } catch (e: Exception) {
            Log.e(TAG, "Download error: ${e.message}")
            e.printStackTrace()
            return@withContext null
        }
    }

    // ══════════════════ URL PROBE ══════════════════

    private fun probeUrl(url: String, fallbackLength: Long): Pair<Long, Boolean> {
        // Sends a one-byte Range request. A 206 reply means the server honours ranges, and any
        // other status or an error means the caller uses a single stream.
        if (fallbackLength > 0) {
            // We already know the size from stream extraction — just probe for range support cheaply
            return try {
                val req = buildRequest(url)
                    .header("Range", "bytes=0-0")
                    .build()
                val resp = httpClient.newCall(req).execute()
                val supportsRange = resp.code == 206
                // Closes the response body and the response even though only the status code is
                // needed.
                resp.body?.close()
                resp.close()
                Log.d(TAG, "Probe: rangeSupport=$supportsRange, knownSize=$fallbackLength")
                Pair(fallbackLength, supportsRange)
            } catch (e: Exception) {
                Log.w(TAG, "Probe failed, using fallback: ${e.message}")
                Pair(fallbackLength, false)
            }
        }

        // The size is unknown here, so it is read from the probe reply itself.
        return try {
            val req = buildRequest(url)
                .header("Range", "bytes=0-0")
                .build()
            val resp = httpClient.newCall(req).execute()
            val supportsRange = resp.code == 206
            resp.body?.close()

            val contentLength = if (supportsRange) {
                val cr = resp.header("Content-Range")
                if (cr != null) {
                    // Content-Range looks like "bytes 0-0/5242880", and the text after the slash
                    // gives 5242880. An unknown total such as "*" fails to parse and gives -1.
                    cr.substringAfter("/", "").toLongOrNull() ?: -1L
                } else -1L
            } else -1L

            // Content-Length is used only when Content-Range gave nothing. On a 200 reply that
            // ignored the Range header it is the full file size, for example 3000000 paired with
            // false, which sends the caller to the single-stream path.
            val finalLength = if (contentLength > 0) contentLength
                              else resp.header("Content-Length")?.toLongOrNull() ?: -1L

            resp.close()
            Log.d(TAG, "Probe: rangeSupport=$supportsRange, size=$finalLength")
            Pair(finalLength, supportsRange)
        } catch (e: Exception) {
            Log.w(TAG, "Probe failed: ${e.message}")
            Pair(-1L, false)
        }
    }

    // ══════════════════ MULTI-THREADED DOWNLOAD ══════════════════

    private suspend fun multiThreadDownload(
        url: String,
        outputFile: File,
        totalBytes: Long,
        onProgress: (Float, String) -> Unit
    ): Boolean = coroutineScope {
        try {
            // Pre-sizes the file to the full length so each chunk can seek to its own offset and
            // write in any order.
            RandomAccessFile(outputFile, "rw").use { it.setLength(totalBytes) }

            // Integer division leaves the remainder to the last chunk. For 1000003 bytes the chunk
            // size is 250000, the ranges are 0-249999, 250000-499999, 500000-749999 and
            // 750000-1000002, and the last one holds 250003 bytes.
            val chunkSize = totalBytes / NUM_CHUNKS
            val downloadedTotal = AtomicLong(0)
            // Shared by all chunk coroutines and changed only inside the synchronized block, which
            // throttles callbacks to at most one per 150 ms.
            var lastProgressUpdate = 0L

            val chunks = (0 until NUM_CHUNKS).map { i ->
                val start = i * chunkSize
                val end = if (i == NUM_CHUNKS - 1) totalBytes - 1 else start + chunkSize - 1
                Pair(start, end)
            }

            val jobs = chunks.mapIndexed { index, (start, end) ->
                async(Dispatchers.IO) {
                    // The callback runs on IO worker threads, so onProgress is also called off the
                    // main thread.
                    downloadChunk(url, outputFile, start, end, index) { bytesRead ->
                        // The chunks add and report one at a time, so progress never moves
                        // backwards.
                        synchronized(downloadedTotal) {
                            val total = downloadedTotal.addAndGet(bytesRead)
                            val now = System.currentTimeMillis()
                            if (now - lastProgressUpdate > 150) {
                                lastProgressUpdate = now
                                // For example 2621440 of 5242880 bytes gives 50% and 2.5 MB.
                                val pct = (total.toFloat() / totalBytes) * 100f
                                val mb = total / (1024f * 1024f)
                                onProgress(pct, "Downloading: ${pct.toInt()}% (${"""%.1f""".format(mb)} MB)")
                            }
                        }
                    }
                }
            }

            val results = jobs.awaitAll()
            // The download succeeds only if every chunk reported success. Any failed chunk deletes
            // the whole file so the caller can retry with a single stream.
            if (results.all { it }) {
                onProgress(100f, "Download complete")
                Log.d(TAG, "Multi-thread download complete: ${outputFile.length()} bytes")
                return@coroutineScope true
            } else {
                Log.e(TAG, "Some chunks failed")
                outputFile.delete()
                return@coroutineScope false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Multi-thread download error: ${e.message}")
            outputFile.delete()
            return@coroutineScope false
        }
    }

    /**
     * Fetches one inclusive byte range and writes it at the matching offset of the pre-sized file
     * through its own RandomAccessFile handle. It returns false instead of throwing on any error,
     * so one bad chunk does not cancel the others in the coroutineScope.
     */
    private suspend fun downloadChunk(
        url: String,
        outputFile: File,
        startByte: Long,
        endByte: Long,
        chunkIndex: Int,
        onBytesRead: (Long) -> Unit
    ): Boolean {
        return try {
            val req = buildRequest(url)
                .header("Range", "bytes=$startByte-$endByte")
                .build()
            val resp = httpClient.newCall(req).execute()

            resp.use {
                // A 200 reply would carry the whole file from byte 0, and writing that at this
                // chunk's offset would place data in the wrong spot, so only 206 is accepted. The
                // return leaves the function because use is inline, and the response is still
                // closed.
                if (resp.code != 206) {
                    Log.e(TAG, "Chunk $chunkIndex expected 206 but got HTTP ${resp.code}")
                    return false
                }

                val body = resp.body ?: return false

                RandomAccessFile(outputFile, "rw").use { raf ->
                    raf.seek(startByte)
                    body.byteStream().use { input ->
                        val buffer = ByteArray(CHUNK_BUFFER_SIZE)
                        var position = startByte
                        while (true) {
                            val bytesRead = input.read(buffer)
                            if (bytesRead == -1) break
                            // Stops between reads when the download is cancelled. The cancellation
                            // exception is caught below and reported as a failed chunk.
                            currentCoroutineContext().ensureActive()
                            var writeEnd = bytesRead
                            // Trims writes so a server sending more than asked cannot overwrite
                            // the next chunk. At position 249990 with endByte 249999 and 131072
                            // bytes read, only 10 bytes are written.
                            if (position + bytesRead > endByte + 1) {
                                writeEnd = (endByte + 1 - position).toInt()
                                if (writeEnd <= 0) break
                            }
                            raf.write(buffer, 0, writeEnd)
                            position += writeEnd
                            onBytesRead(writeEnd.toLong())
                        }
                    }
                }
            }

            Log.d(TAG, "Chunk $chunkIndex complete: $startByte-$endByte")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Chunk $chunkIndex error: ${e.message}")
            false
        }
    }

    // ══════════════════ SINGLE-THREADED FALLBACK ══════════════════

    private suspend fun singleThreadDownload(
        audioStream: YouTubeStreamExtractor.ExtractedAudio,
        downloadTarget: File,
        onProgress: (Float, String) -> Unit
    ): File? {
        // The request is sent outside any try, so network errors propagate to downloadSong's catch
        // and are not turned into null here.
        val request = buildRequest(audioStream.url).build()
        val response = httpClient.newCall(request).execute()

        if (!response.isSuccessful) {
            response.close()
            Log.e(TAG, "Download HTTP ${response.code}")
            onProgress(-1f, "Download error: HTTP ${response.code}")
            return null
        }

        val body = response.body
        if (body == null) {
            response.close()
            onProgress(-1f, "Download error: Empty response")
            return null
        }

        // Prefers the length from the reply, then the length from extraction. If both are unknown,
        // the percentage cannot be computed.
        val totalBytes = if (body.contentLength() > 0) {
            body.contentLength()
        } else if (audioStream.contentLength > 0) {
            audioStream.contentLength
        } else {
            -1L
        }

        var downloadedBytes = 0L
        var lastProgressUpdate = 0L

        try {
            BufferedOutputStream(FileOutputStream(downloadTarget), CHUNK_BUFFER_SIZE).use { output ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(CHUNK_BUFFER_SIZE)
                    var bytesRead: Int
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        currentCoroutineContext().ensureActive()
                        output.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead

                        val now = System.currentTimeMillis()
                        if (now - lastProgressUpdate > 150) {
                            lastProgressUpdate = now
                            if (totalBytes > 0) {
                                val pct = (downloadedBytes.toFloat() / totalBytes) * 100f
                                onProgress(pct, "Downloading: ${pct.toInt()}%")
                            } else {
                                val mb = downloadedBytes / (1024f * 1024f)
                                // With no known length, a fixed 50 is sent with the megabytes so
                                // far, so the caller still gets updates.
                                onProgress(50f, "Downloading: ${"""%.1f""".format(mb)} MB")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Removes the partial file and closes the response before rethrowing, so the caller
            // never sees a half-written target.
            downloadTarget.delete()
            response.close()
            throw e
        }
        response.close()

        // A reply with an empty body creates a zero-length file, which is treated as a failure.
        if (downloadTarget.exists() && downloadTarget.length() > 0) {
            return downloadTarget
        } else {
            Log.e(TAG, "Downloaded file is empty")
            downloadTarget.delete()
            return null
        }
    }

    // ══════════════════ MEDIASCANNER ══════════════════

    private fun scanFile(context: Context, file: File) {
        try {
            // Picks the MIME type from the extension, ignoring case, with the same mapping used in
            // downloadSong. ".mp3" and any unknown extension fall to audio/mpeg.
            val mime = when {
                file.name.endsWith(".m4a", ignoreCase = true) -> "audio/mp4"
                file.name.endsWith(".webm", ignoreCase = true) -> "audio/webm"
                file.name.endsWith(".ogg", ignoreCase = true) -> "audio/ogg"
                else -> "audio/mpeg"
            }
            // Passing a null callback means scan results are not awaited. Errors are only logged,
            // so a failed scan never fails the download.
            MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(mime), null)
        } catch (e: Exception) {
            Log.w(TAG, "MediaScanner error: ${e.message}")
        }
    }

    // ══════════════════ STORAGE ══════════════════

    private fun saveToMusic(context: Context, sourceFile: File, filename: String, mimeType: String): File? {
        // From Q on, the file goes in through the MediaStore, and older versions copy it directly.
        // Any MediaStore failure also ends in the legacy copy.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveToMusicMediaStore(context, sourceFile, filename, mimeType)
        } else {
            saveToMusicLegacy(context, sourceFile, filename)
        }
    }

    /**
     * Inserts a pending MediaStore row, streams the source into it, clears the pending flag and
     * then resolves a real File for the caller. Each failure step removes the row it created and
     * retries through saveToMusicLegacy, so the caller gets a File or null and never a Uri.
     */
    private fun saveToMusicMediaStore(context: Context, sourceFile: File, filename: String, mimeType: String): File? {
        val resolver = context.contentResolver
        var uri: Uri? = null

        return try {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                // With the default subfolder the relative path is "Music/Velmetro". An empty
                // subfolder stores the file directly under Music.
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    if (storageSubfolder.isNotEmpty()) "${Environment.DIRECTORY_MUSIC}/$storageSubfolder"
                    else Environment.DIRECTORY_MUSIC
                )
                // A pending row stays hidden from other apps until the flag is set back to 0 after
                // the copy.
                put(MediaStore.Audio.Media.IS_PENDING, 1)
            }

            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)

            if (uri == null) {
                Log.e(TAG, "MediaStore insert returned null, falling back to legacy")
                return saveToMusicLegacy(context, sourceFile, filename)
            }

            val outputStream = resolver.openOutputStream(uri)
            if (outputStream == null) {
                Log.e(TAG, "MediaStore openOutputStream returned null, cleaning up")
                resolver.delete(uri, null, null)
                return saveToMusicLegacy(context, sourceFile, filename)
            }

            // copyTo returns the number of bytes copied and use passes it on, so bytesCopied
            // counts what actually reached the MediaStore stream.
            val bytesCopied = outputStream.buffered(65536).use { bos ->
                FileInputStream(sourceFile).buffered(65536).use { it.copyTo(bos, 65536) }
            }

            if (bytesCopied == 0L) {
                Log.e(TAG, "MediaStore copy wrote 0 bytes, cleaning up")
                resolver.delete(uri, null, null)
                return saveToMusicLegacy(context, sourceFile, filename)
            }

            values.clear()
            values.put(MediaStore.Audio.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)

            // The DATA column gives the path the provider actually used. Query errors are ignored
            // and lead to the rebuilt-path check below.
            val realPath = try {
                val cursor = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
                cursor?.use {
                    if (it.moveToFirst()) {
                        val colIdx = it.getColumnIndex(MediaStore.MediaColumns.DATA)
                        if (colIdx >= 0) it.getString(colIdx) else null
                    } else null
                }
            } catch (_: Exception) { null }

            val savedFile = if (realPath != null && File(realPath).exists()) {
                File(realPath)
            } else {
                // Try the expected path based on relative path
                val expectedPath = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                    if (storageSubfolder.isNotEmpty()) "$storageSubfolder/$filename" else filename
                )
                if (expectedPath.exists()) expectedPath
                else {
                    // Last resort: drop the MediaStore entry and copy to the legacy location
                    Log.w(TAG, "MediaStore file not found at expected path, trying legacy copy")
                    try { resolver.delete(uri, null, null) } catch (_: Exception) {}
                    return saveToMusicLegacy(context, sourceFile, filename)
                }
            }

            Log.d(TAG, "MediaStore save complete: $uri ($bytesCopied bytes) -> ${savedFile.absolutePath}")
            savedFile

        } catch (e: Exception) {
            Log.e(TAG, "MediaStore save error: ${e.message}, falling back to legacy")
            // The Uri is still null if the insert itself threw, and a failing delete must not hide
            // the legacy retry.
            try { if (uri != null) resolver.delete(uri, null, null) } catch (_: Exception) {}
            return saveToMusicLegacy(context, sourceFile, filename)
        }
    }

    /**
     * Copies into the public Music subfolder, overwriting any file with the same name, and creates
     * the folder if needed. Any failure is logged and returns null. The source file is left for
     * the caller to delete.
     */
    private fun saveToMusicLegacy(context: Context, sourceFile: File, filename: String): File? {
        return try {
            val musicDir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                storageSubfolder
            )
            if (!musicDir.exists()) musicDir.mkdirs()

            val destFile = File(musicDir, filename)
            sourceFile.copyTo(destFile, overwrite = true)
            // Scans here because this path is also reached from the MediaStore fallbacks, where
            // the caller may not scan again.
            scanFile(context, destFile)
            destFile
        } catch (e: Exception) {
            Log.e(TAG, "Legacy copy error: ${e.message}")
            null
        }
    }
}
