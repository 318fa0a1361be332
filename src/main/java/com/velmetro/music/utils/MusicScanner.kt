package com.velmetro.music.utils

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.velmetro.music.model.Song
import java.io.File
import java.util.Locale

/**
 * Music scanner that filters out non-music audio files
 * like reward sounds, money effects, notifications, call recordings, etc.
 *
 * SCANNING SOURCES (in order):
 * 1. MediaStore.Audio - Primary source for indexed music files
 * 2. MediaStore.Downloads (Android 10+) - Downloads folder
 * 3. File System - Downloads and Music directories
 *
 * FILTERING:
 * - Duration: Exclude files with a known duration shorter than 30 seconds
 * - Naming: Exclude if title starts with non-music prefixes or contains non-music keywords
 * - Call recordings: Exclude by title pattern or path keyword
 */
object MusicScanner {

    private const val TAG = "MusicScanner"

    // Minimum duration in milliseconds (30 seconds) - songs shorter than this are filtered
    // NOTE: Files with duration=0 (unknown) are NOT filtered by duration.
    private const val MIN_SONG_DURATION_MS = 30_000L

    // Audio file MIME types to scan
    private val AUDIO_MIME_TYPES = listOf(
        "audio/mpeg", "audio/mp4", "audio/x-m4a", "audio/aac",
        "audio/ogg", "audio/flac", "audio/wav", "audio/x-wav",
        "audio/x-ms-wma", "audio/webm", "audio/opus"
    )

    // File extensions to scan (fallback)
    private val SUPPORTED_EXTENSIONS = listOf(
        ".mp3", ".m4a", ".wav", ".ogg", ".flac", ".aac", ".wma", ".webm", ".opus"
    )

    // Non-music file name prefixes (case-insensitive)
    private val NON_MUSIC_PREFIXES = listOf(
        "reward_", "coin_", "beep", "upi_", "spin_", "money_",
        "notification_", "alarm_", "alert_", "sound_effect",
        "sfx_", "click_", "pop_", "ding", "chime", "tone_",
        "ring_"
    )

    // Non-music keywords to detect in title (case-insensitive)
    // Note: These are checked against the full title, so they filter sounds regardless of prefix
    private val NON_MUSIC_CONTAINS = listOf(
        "_sound", "_success", "_enter", "_level_up",
        "_confetti", "_tick", "_effect", "_alert",
        "_notification", "_transfer", "_earned", "_wheel",
        "_game", "_transition"
    )

    // Call recording detection patterns and folder keywords
    private val CALL_RECORDING_PATTERNS = listOf(
        Regex("^\\+?\\d{7,15}[\\-_].*"), // phone number followed by - or _
        Regex("^.*[\\-_]\\d{10,}$"), // name-phoneNumber (phone at end)
        Regex("^[A-Za-z\\s]+-\\d{10,}$"), // letters-digits
        Regex("^[A-Za-z\\s]+\\d?-\\d{10,}$"),
        Regex("^Call[\\s_].*", RegexOption.IGNORE_CASE),
        Regex("^Recording[\\s_].*", RegexOption.IGNORE_CASE),
        Regex("^record_.*", RegexOption.IGNORE_CASE),
        Regex("^Rec[\\-_]\\d+.*"), // Rec-1234 or Rec_1234
        Regex("^\\d{10,13}$"), // Just phone number or timestamp
    )

    private val CALL_RECORDING_PATH_KEYWORDS = listOf(
        "call", "recorder", "callrecord", "call_record", "callrec",
        "acr", "truecaller", "cube", "boldbeast"
    )

    /**
     * Normalize title for fuzzy duplicate detection.
     * Lowercases and collapses whitespace.
     */
    private fun normalizeTitle(title: String): String = title.lowercase().trim().replace(Regex("\\s+"), " ")

    /**
     * Scan for audio files using multiple strategies for maximum coverage.
     * Returns deduplicated, filtered list of songs.
     */
    fun scanDownloadsFolder(context: Context): List<Song> {
        val allSongs = mutableListOf<Song>()

        // Strategy 1: MediaStore.Audio (indexed music)
        try {
            // Each strategy is wrapped on its own, so a failure in one source still lets the
            // others contribute songs.
            val audioSongs = scanMediaStoreAudio(context)
            allSongs.addAll(audioSongs)
            Log.d(TAG, "MediaStore.Audio found ${audioSongs.size} songs")
        } catch (e: Exception) {
            Log.e(TAG, "MediaStore.Audio error: ${e.message}")
        }

        // Strategy 2: MediaStore.Downloads (Android 10+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val dlSongs = scanMediaStoreDownloads(context)
                allSongs.addAll(dlSongs)
                Log.d(TAG, "MediaStore.Downloads found ${dlSongs.size} audio files")
            } catch (e: Exception) {
                Log.e(TAG, "MediaStore.Downloads error: ${e.message}")
            }
        }

        // Strategy 3: File system scan
        try {
            val fsSongs = scanFileSystem()
            allSongs.addAll(fsSongs)
            Log.d(TAG, "FileSystem found ${fsSongs.size} songs")
        } catch (e: Exception) {
            Log.e(TAG, "FileSystem error: ${e.message}")
        }

        // Filter invalid / non-music files
        val filtered = allSongs.filter { song -> !shouldFilter(song) }

        // Deep deduplication: by path AND by normalized title
        // Path dedup is skipped for content:// URIs.
        val seenPaths = mutableSetOf<String>()
        val seenTitles = mutableSetOf<String>()
        val deduplicated = mutableListOf<Song>()

        for (song in filtered) {
            // Lowercasing the key makes "/Music/A.mp3" and "/music/a.mp3" count as one path, and
            // trimming the trailing slash does the same for "x/" and "x".
            val pathKey = song.path.lowercase().trimEnd('/')
            val titleKey = normalizeTitle(song.title)

            // Path-based dedup: skip content:// URIs (they already have unique IDs)
            if (pathKey.isNotBlank() && !pathKey.startsWith("content://")) {
                if (!seenPaths.add(pathKey)) continue
            }
            // Title-based fuzzy dedup (catches same song from different paths / sources)
            // Only apply when the title is meaningful (not empty/blank)
            if (titleKey.isNotBlank()) {
                // Sources are added in order Audio, Downloads, file system, so the first one to
                // claim a normalized title wins. For example, "My  Song" from Downloads is dropped
                // if "my song" was already kept from MediaStore.Audio, even when the files differ.
                if (!seenTitles.add(titleKey)) continue
            }

            deduplicated.add(song)
        }

        Log.d(
            TAG,
            "Total songs: ${allSongs.size}, filtered: ${filtered.size}, deduplicated: ${deduplicated.size}"
        )
        return deduplicated
    }

    /**
     * Check if a song should be filtered out (reward sounds, notifications, etc.)
     */
    private fun shouldFilter(song: Song): Boolean {
        // Filter by duration only when it is known (duration=0 means unknown and is kept)
        if (song.duration > 0 && song.duration < MIN_SONG_DURATION_MS) {
            return true
        }

        // Filter by name
        if (isNonMusicByName(song.title)) return true

        // Filter call recordings
        if (isCallRecording(song)) return true

        return false
    }

    /**
     * Check if song title or file name indicates non-music content
     */
    private fun isNonMusicByName(title: String): Boolean {
        val lowerTitle = title.lowercase().trim()

        // Check against prefixes
        for (prefix in NON_MUSIC_PREFIXES) {
            // Prefixes such as "ding" and "chime" have no separator, so titles that merely begin
            // with those letters are also excluded.
            if (lowerTitle.startsWith(prefix)) return true
        }

        // Check against keywords
        for (keyword in NON_MUSIC_CONTAINS) {
            // Keywords carry a leading underscore, so "sound" inside an ordinary word is not
            // matched, but "_sound" anywhere in the title is.
            if (lowerTitle.contains(keyword)) return true
        }

        return false
    }

    /**
     * Check if a song is a call recording
     */
    private fun isCallRecording(song: Song): Boolean {
        val title = song.title.trim()

        // Check title against call recording patterns
        for (pattern in CALL_RECORDING_PATTERNS) {
            // matches() needs the whole title to match, not just a part of it, so the anchors in
            // each pattern are redundant but harmless.
            if (pattern.matches(title)) return true
        }

        // Check if path contains call recording folder keywords
        val pathLower = song.path.lowercase()
        for (keyword in CALL_RECORDING_PATH_KEYWORDS) {
            // Matching is by substring on the whole lowercased path, so any path containing a
            // keyword is treated as a recording, for example a folder name that includes "call".
            if (pathLower.contains(keyword)) return true
        }

        // Check for name-phoneNumber pattern (common call recorder format)
        // and titles starting with "+" followed by a phone number
        if (title.matches(Regex("^[A-Za-z\\s]+-\\d{7,}$"))) return true
        if (title.matches(Regex("^\\+\\d{10,}.*"))) return true

        // Check for patterns like "ContactName_PhoneNumber"
        val parts = title.split("-", "_")
        // A title such as "John_9876543210" splits into exactly two parts, and the second part is
        // all digits, so it matches. A title with more separators, such as "a_b_9876543210", gives
        // three parts and is not caught here.
        if (parts.size == 2 && parts[1].trim().matches(Regex("^\\d{10,}$"))) return true

        return false
    }

    /**
     * Scan using MediaStore Audio collection (primary method)
     * Automatically filters by duration
     */
    private fun scanMediaStoreAudio(context: Context): List<Song> {
        val songs = mutableListOf<Song>()

        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            @Suppress("DEPRECATION")
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        }

        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DATE_ADDED
        )

        // Exclude short, trashed and pending rows at query level
        val selectionParts = mutableListOf<String>()
        // Rows with an unknown duration of 0 are kept, as shouldFilter keeps them.
        selectionParts.add("(${MediaStore.Audio.Media.DURATION} >= $MIN_SONG_DURATION_MS OR ${MediaStore.Audio.Media.DURATION} = 0)")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            selectionParts.add("${MediaStore.Audio.Media.IS_TRASHED} = 0")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            selectionParts.add("${MediaStore.Audio.Media.IS_PENDING} = 0")
        }

        val selection = selectionParts.joinToString(" AND ")

        try {
            context.contentResolver.query(
                collection,
                projection,
                selection,
                null,
                "${MediaStore.Audio.Media.DATE_ADDED} DESC"
            )?.use { cursor ->
                songs.addAll(parseCursorToSongs(cursor))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Audio query failed: ${e.message}")
        }

        return songs
    }

    /**
     * Extract duration from content:// URI using MediaMetadataRetriever.
     * Used by scanMediaStoreDownloads, whose rows carry no duration.
     */
    private fun getContentUriDuration(context: Context, contentUri: android.net.Uri): Long {
        val retriever = android.media.MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, contentUri)
            val durationStr = retriever.extractMetadata(
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
            )
            durationStr?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            // A failure means "unknown duration".
            0L
        } finally {
            retriever.release()
        }
    }

    /**
     * Scan using MediaStore Downloads collection (Android 10+)
     */
    private fun scanMediaStoreDownloads(context: Context): List<Song> {
        // This guard repeats the caller's SDK check so the method stays correct if it is called
        // directly, because MediaStore.Downloads requires Q.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()

        val songs = mutableListOf<Song>()
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI

        val projection = arrayOf(
            MediaStore.Downloads._ID,
            MediaStore.Downloads.TITLE,
            MediaStore.Downloads.DISPLAY_NAME,
            MediaStore.Downloads.MIME_TYPE,
            MediaStore.Downloads.SIZE
        )

        // Filter by audio MIME types
        val mimeSelection = AUDIO_MIME_TYPES.joinToString(" OR ") { "${MediaStore.Downloads.MIME_TYPE} = ?" }
        // The OR group is wrapped in parentheses so that any AND clause appended later binds
        // correctly. The selection args have one "?" per MIME type, in the same order as
        // AUDIO_MIME_TYPES.
        val selection = "($mimeSelection)"
        val selectionArgs = AUDIO_MIME_TYPES.toTypedArray()

        try {
            context.contentResolver.query(
                collection,
                projection,
                selection,
                selectionArgs,
                "${MediaStore.Downloads.DATE_ADDED} DESC"
            )?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
                // TITLE is optional here. A missing column (-1) falls back to DISPLAY_NAME, while
                // _ID and DISPLAY_NAME must exist or the query block throws.
                val titleCol = cursor.getColumnIndex(MediaStore.Downloads.TITLE)
                val displayNameCol = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idCol)
                    val displayName = cursor.getString(displayNameCol) ?: ""

                    // Skip trashed and pending entries
                    if (displayName.startsWith(".trashed")) continue
                    if (displayName.startsWith(".pending")) continue

                    // Use TITLE from MediaStore (contains song name), fall back to DISPLAY_NAME
                    var title = if (titleCol >= 0) cursor.getString(titleCol) ?: "" else ""
                    // "<unknown>" is treated like a blank title, and the file name minus its last
                    // extension is used instead. For example, "track.01.mp3" becomes "track.01".
                    if (title.isBlank() || title == "<unknown>") {
                        title = displayName.substringBeforeLast(".")
                    }

                    // Filter non-music by name and extract actual duration from content:// URI
                    if (isNonMusicByName(title)) continue
                    val contentUri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id)
                    // This opens each matching file through MediaMetadataRetriever, so it costs
                    // one decode of metadata per Downloads row. It runs after the cheap name
                    // filter so that rejected titles never reach it.
                    val duration = getContentUriDuration(context, contentUri)
                    // "1 until 30000" leaves out 0, so an unreadable duration (0) keeps the file.
                    // Only a known duration from 1 to 29999 ms is skipped.
                    if (duration in 1 until MIN_SONG_DURATION_MS) continue

                    val cleanTitle = cleanTitle(title)

                    // Use the content URI as the song path
                    val songPath = contentUri.toString()
                    songs.add(
                        Song(
                            title = cleanTitle,
                            artist = "Unknown Artist",
                            path = songPath,
                            duration = duration,
                            albumArtUri = null
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Downloads query error: ${e.message}")
        }

        return songs
    }

    /**
     * Parse cursor to song list (shared logic for MediaStore queries)
     */
    private fun parseCursorToSongs(cursor: android.database.Cursor): List<Song> {
        val songs = mutableListOf<Song>()
        val idCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
        val titleCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
        val artistCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
        val durationCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
        // DATA, SIZE and DATE_ADDED are optional. A value of -1 gives an empty path or 0 instead
        // of throwing.
        val dataCol = cursor.getColumnIndex(MediaStore.Audio.Media.DATA)
        val albumIdCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
        val displayNameCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
        val sizeCol = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)
        val dateAddedCol = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)

        while (cursor.moveToNext()) {
            val id = cursor.getLong(idCol)
            val title = cursor.getString(titleCol) ?: "Unknown"
            val artist = cursor.getString(artistCol) ?: "Unknown"
            val duration = cursor.getLong(durationCol)
            val displayName = cursor.getString(displayNameCol) ?: ""
            val path = if (dataCol >= 0) cursor.getString(dataCol) ?: "" else ""

            // Skip trashed and pending entries
            if (displayName.startsWith(".trashed")) continue
            if (displayName.startsWith(".pending")) continue
            // Checking the path as well as the display name catches items that sit inside a
            // trashed or pending folder.
            if (path.contains("/.trashed")) continue
            if (path.contains("/.pending")) continue

            val contentUri = ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                id
            ).toString()
            val albumId = cursor.getLong(albumIdCol)
            // The album art URI is always built, even for an album id of 0. Whether art exists
            // there is not checked.
            val albumArtUri = ContentUris.withAppendedId(
                Uri.parse("content://media/external/audio/albumart"),
                albumId
            ).toString()

            // Clean unknown title like we do for downloads
            val cleanedTitle = if (title == "<unknown>" || title.isBlank()) {
                displayName.substringBeforeLast(".")
            } else {
                title
            }
            val finalTitle = cleanTitle(cleanedTitle)

            // Fall back to the content URI when there is no usable file path
            val runtimePath = if (path.isNotBlank() && !path.contains("/.trashed")) path else contentUri
            val song = Song(
                title = finalTitle,
                artist = if (artist == "<unknown>") "Unknown Artist" else artist,
                path = runtimePath,
                duration = duration,
                albumArtUri = albumArtUri,
                fileSize = if (sizeCol >= 0) cursor.getLong(sizeCol) else 0,
                dateAdded = if (dateAddedCol >= 0) cursor.getLong(dateAddedCol) else 0
            )

            songs.add(song)
        }

        return songs
    }

    /**
     * Extract duration from a File using MediaMetadataRetriever.
     * Used for files found by the file system scan.
     */
    private fun getFileDuration(file: File): Long {
        val retriever = android.media.MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            val durationStr = retriever.extractMetadata(
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
            )
            durationStr?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            0L
        } finally {
            retriever.release()
        }
    }

    /**
     * Fallback: Scan file system for audio files
     *
     * Files with duration=0 (unknown) are kept; only known short durations are dropped.
     */
    private fun scanFileSystem(): List<Song> {
        val songs = mutableListOf<Song>()

        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)

        // Only scan directories we have access to
        val dirsToScan = listOfNotNull(
            if (downloadsDir.exists() && downloadsDir.canRead()) downloadsDir else null,
            if (musicDir.exists() && musicDir.canRead()) musicDir else null
        )

        for (dir in dirsToScan) {
            val dirSongs = scanDirectory(dir)
            songs.addAll(dirSongs)
        }

        // Sort by date descending (newest first)
        return songs.sortedByDescending { File(it.path).lastModified() }
    }

    /**
     * Scan a directory and its immediate subdirectories for audio files
     */
    private fun scanDirectory(dir: File): List<Song> {
        val songs = mutableListOf<Song>()

        if (!dir.exists() || !dir.canRead()) return songs

        // A null result from listFiles, such as an I/O error or lack of permission, simply yields
        // no songs.
        dir.listFiles()?.forEach { file ->
            // Skip hidden and system files
            if (file.name.startsWith(".")) return@forEach

            // Direct audio file in this directory
            if (file.isFile && file.canRead() && isAudioFile(file.name)) {
                val cleanTitle = cleanTitle(file.nameWithoutExtension)
                // Filter by name
                if (!isNonMusicByName(cleanTitle)) {
                    // Try to get accurate duration from file content
                    val duration = getFileDuration(file)
                    // Filter by actual duration if > 0
                    if (duration !in 1 until MIN_SONG_DURATION_MS) {
                        val song = Song(
                            title = cleanTitle,
                            artist = "Unknown Artist",
                            path = file.absolutePath,
                            duration = duration,
                            fileSize = file.length(),
                            dateAdded = file.lastModified() / 1000 // Convert to seconds
                        )
                        songs.add(song)
                    }
                }
            }

            // Scan files in subdirectories (1 level only)
            if (file.isDirectory && file.canRead()) {
                // The scan goes only one level deep. Audio nested two or more folders down is
                // never found by this strategy.
                file.listFiles()?.forEach { subFile ->
                    if (!subFile.name.startsWith(".") && subFile.isFile && subFile.canRead() && isAudioFile(subFile.name)) {
                        val cleanTitle = cleanTitle(subFile.nameWithoutExtension)
                        if (!isNonMusicByName(cleanTitle)) {
                            val duration = getFileDuration(subFile)
                            if (duration !in 1 until MIN_SONG_DURATION_MS) {
                                val song = Song(
                                    title = cleanTitle,
                                    artist = "Unknown Artist",
                                    path = subFile.absolutePath,
                                    duration = duration,
                                    fileSize = subFile.length(),
                                    dateAdded = subFile.lastModified() / 1000
                                )
                                songs.add(song)
                            }
                        }
                    }
                }
            }
        }

        return songs
    }

    /**
     * Clean title by removing a .trashed-* prefix and surrounding whitespace
     */
    private fun cleanTitle(title: String): String {
        var cleaned = title

        // Remove .trashed-* prefix if present
        if (cleaned.matches(Regex("^\\.trashed-\\d+-.*"))) {
            // For example, ".trashed-1700000000-My Song" becomes "My Song". A name without the
            // digits-and-dash shape is left as it is.
            cleaned = cleaned.replaceFirst(Regex("^\\.trashed-\\d+-"), "")
        }

        return cleaned.trim()
    }

    /**
     * Check if file is an audio file based on extension
     */
    private fun isAudioFile(fileName: String): Boolean {
        val lowerName = fileName.lowercase()
        // Matching is by extension only. For example, "x.MP3" matches after lowercasing, but a
        // file with no extension never does.
        return SUPPORTED_EXTENSIONS.any { lowerName.endsWith(it) }
    }
}
