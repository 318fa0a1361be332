/*
 * Keeps all persisted state in one private SharedPreferences file, storing each list or map as a
 * JSON string under its own key. Every getter parses the stored string afresh, and every change
 * reads, alters and writes the whole value back with apply(), so nothing is cached in memory. init
 * must run first because every public accessor reads the lateinit prefs. init also pushes the
 * saved storage folder to YtDlpHelper, as setStorageLocation does on later changes.
 */
package com.velmetro.music.data

import android.content.Context
import android.content.SharedPreferences
import com.velmetro.music.model.Song
import com.velmetro.music.utils.YtDlpHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's stored state: settings, playlists, cached songs, thumbnails, recently played,
 * favourites, search history and recent downloads, kept in SharedPreferences as JSON.
 * [init] runs from [com.velmetro.music.VelmetroApp] before any screen reads it.
 */
object MusicDataManager {

    private const val PREFS = "velmetro_data"
    private const val DEFAULT_STORAGE = "Music/Velmetro"
    /**
     * Cap shared by recently played paths and recent downloads; past it, the oldest entries are
     * dropped.
     */
    private const val MAX_RECENT = 50
    private const val MAX_HISTORY = 10

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Applies the saved folder to downloads from start-up, not only after the next
        // setStorageLocation.
        YtDlpHelper.storageSubfolder = subfolder(getStorageLocation())
    }

    // ── Settings ──────────────────────────────────────────────────────────

    var appTheme: AppTheme
        get() = enumOr(prefs.getString("app_theme", null), AppTheme.DARK)
        set(value) = prefs.edit().putString("app_theme", value.name).apply()

    /**
     * A missing or unknown stored name falls back to HIGH through enumOr.
     */
    var downloadQuality: DownloadQuality
        get() = enumOr(prefs.getString("download_quality", null), DownloadQuality.HIGH)
        set(value) = prefs.edit().putString("download_quality", value.name).apply()

    var downloadFormat: DownloadFormat
        get() = enumOr(prefs.getString("download_format", null), DownloadFormat.AAC)
        set(value) = prefs.edit().putString("download_format", value.name).apply()

    /**
     * A plain function for the current theme; the JVM name keeps it from clashing with the
     * property's own getAppTheme getter.
     */
    @JvmName("currentAppTheme")
    fun getAppTheme(): AppTheme = appTheme

    /**
     * Defaults to Music/Velmetro until a location has been stored.
     */
    fun getStorageLocation(): String = prefs.getString("storage_location", null) ?: DEFAULT_STORAGE

    /** Stores the folder under Music and hands it on to the downloader ("" for Music itself). */
    fun setStorageLocation(location: String) {
        prefs.edit().putString("storage_location", location).apply()
        YtDlpHelper.storageSubfolder = subfolder(location)
    }

    /**
     * Gives the path below Music: "Music" becomes "", "Music/Velmetro" becomes "Velmetro", and a
     * value not starting with "Music/" comes back unchanged.
     */
    private fun subfolder(location: String) = if (location == "Music") "" else location.removePrefix("Music/")

    /**
     * Matches the stored name against the enum's constant names; null, or a name that matches no
     * constant, gives default.
     */
    private inline fun <reified T : Enum<T>> enumOr(name: String?, default: T): T =
        enumValues<T>().firstOrNull { it.name == name } ?: default

    // ── Playlists ─────────────────────────────────────────────────────────

    fun getPlaylists(): List<Playlist> {
        val arr = JSONArray(prefs.getString("playlists", "[]"))
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            // Each stored object must have name and songs, because getString and getJSONArray
            // throw JSONException otherwise.
            Playlist(obj.getString("name"), strings(obj.getJSONArray("songs")))
        }
    }

    /** False when the name is blank or taken. */
    fun createPlaylist(name: String): Boolean {
        val playlists = getPlaylists()
        // Names are compared exactly, so "Rock" and "rock" can both exist; a name made only of
        // spaces counts as blank.
        if (name.isBlank() || playlists.any { it.name == name }) return false
        savePlaylists(playlists + Playlist(name, emptyList()))
        return true
    }

    /** False when the playlist is missing or already holds [path]. */
    fun addSongToPlaylist(name: String, path: String): Boolean {
        val playlists = getPlaylists()
        val playlist = playlists.firstOrNull { it.name == name } ?: return false
        if (path in playlist.songPaths) return false
        // Rewrites the whole list, appending path only to the playlist with this name; names stay
        // unique because createPlaylist is the only way new ones are added.
        savePlaylists(playlists.map { if (it.name == name) it.copy(songPaths = it.songPaths + path) else it })
        return true
    }

    private fun savePlaylists(playlists: List<Playlist>) {
        val arr = JSONArray()
        playlists.forEach { arr.put(JSONObject().put("name", it.name).put("songs", JSONArray(it.songPaths))) }
        prefs.edit().putString("playlists", arr.toString()).apply()
    }

    // ── Songs and thumbnails ──────────────────────────────────────────────

    fun getCachedLocalSongs(): List<Song> = songs("cached_songs")

    fun saveCachedLocalSongs(songs: List<Song>) = saveSongs("cached_songs", songs)

    /**
     * optString gives "" for a path with no stored URL, which ifEmpty turns into null.
     */
    fun getThumbnailUrl(path: String): String? =
        JSONObject(prefs.getString("thumbnails", "{}")).optString(path).ifEmpty { null }

    fun saveThumbnailUrl(path: String, url: String) {
        val map = JSONObject(prefs.getString("thumbnails", "{}")).put(path, url)
        prefs.edit().putString("thumbnails", map.toString()).apply()
    }

    // ── Recently played, favourites, search history ───────────────────────

    /** Most recent first, each path once, at most 50. */
    fun addToRecentlyPlayed(path: String) =
        saveStrings("recently_played", (listOf(path) + getRecentlyPlayed().filter { it != path }).take(MAX_RECENT))

    fun getRecentlyPlayed(): List<String> = strings(JSONArray(prefs.getString("recently_played", "[]")))

    fun getFavorites(): List<String> = strings(JSONArray(prefs.getString("favorites", "[]")))

    fun isFavorite(path: String): Boolean = path in getFavorites()

    /** Returns whether [path] is a favourite afterwards. */
    fun toggleFavorite(path: String): Boolean {
        val favorites = getFavorites()
        // Decides between adding and removing from the current list, so two calls in a row restore
        // the starting state.
        val added = path !in favorites
        // Minus drops the first match only; toggling adds a path only when it is absent, so the
        // list holds each path once.
        saveStrings("favorites", if (added) favorites + path else favorites - path)
        return added
    }

    fun getSearchHistory(): List<String> = strings(JSONArray(prefs.getString("search_history", "[]")))

    /**
     * Uses the same move-to-front rule as recently played, capped at 10. For example, adding "b"
     * to [a, b, c] gives [b, a, c], and an eleventh distinct query pushes out the oldest.
     */
    fun addToSearchHistory(query: String) =
        saveStrings("search_history", (listOf(query) + getSearchHistory().filter { it != query }).take(MAX_HISTORY))

    fun clearSearchHistory() = saveStrings("search_history", emptyList())

    // ── Recent downloads ──────────────────────────────────────────────────

    fun getRecentDownloads(): List<Song> = songs("recent_downloads")

    /**
     * Keyed by path: downloading the same path again replaces the old entry and moves it to the
     * front, still capped at 50.
     */
    fun addRecentDownload(song: Song) =
        saveSongs("recent_downloads", (listOf(song) + getRecentDownloads().filter { it.path != song.path }).take(MAX_RECENT))

    fun removeRecentDownload(path: String) = saveSongs("recent_downloads", getRecentDownloads().filter { it.path != path })

    fun clearRecentDownloads() = saveSongs("recent_downloads", emptyList())

    // ── JSON helpers ──────────────────────────────────────────────────────

    private fun strings(arr: JSONArray): List<String> = (0 until arr.length()).map { arr.getString(it) }

    private fun saveStrings(key: String, values: List<String>) =
        prefs.edit().putString(key, JSONArray(values).toString()).apply()

    private fun songs(key: String): List<Song> {
        val arr = JSONArray(prefs.getString(key, "[]"))
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // duration, fileSize and dateAdded read as 0 when missing, and the empty strings
            // written for absent URIs come back as null.
            Song(
                title = o.getString("title"),
                artist = o.getString("artist"),
                path = o.getString("path"),
                duration = o.optLong("duration"),
                albumArtUri = o.optString("albumArtUri").ifEmpty { null },
                fileSize = o.optLong("fileSize"),
                dateAdded = o.optLong("dateAdded"),
                thumbnailUrl = o.optString("thumbnailUrl").ifEmpty { null }
            )
        }
    }

    private fun saveSongs(key: String, songs: List<Song>) {
        val arr = JSONArray()
        // Null URIs are written as "" so every object has the same keys; songs() turns them back
        // into null.
        songs.forEach { s ->
            arr.put(
                JSONObject().put("title", s.title).put("artist", s.artist).put("path", s.path)
                    .put("duration", s.duration).put("albumArtUri", s.albumArtUri ?: "")
                    .put("fileSize", s.fileSize).put("dateAdded", s.dateAdded)
                    .put("thumbnailUrl", s.thumbnailUrl ?: "")
            )
        }
        prefs.edit().putString(key, arr.toString()).apply()
    }
}
