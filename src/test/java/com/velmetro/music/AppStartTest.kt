/*
 * Robolectric checks that the app starts up. Every generated resource id must map back to its own
 * field name and type, every listed view binding must inflate under the app theme, and
 * MainActivity, bound to the player service, must scan device storage and replace a stale song
 * cache with what it found.
 */
package com.velmetro.music

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import org.robolectric.RuntimeEnvironment
import com.velmetro.music.data.MusicDataManager
import com.velmetro.music.model.Song
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import android.os.Environment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun everyRFieldResolvesToItsOwnNameAndType() {
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                // getInt(null) works because the fields of R's nested classes are static.
                val id = field.getInt(null)
                // R flattens the dots in style names to underscores, so the field Theme_Velmetro
                // is expected back as Theme.Velmetro.
                val expected = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
                assertEquals(expected, app.resources.getResourceEntryName(id))
                assertEquals(type.simpleName, app.resources.getResourceTypeName(id))
            }
        }
    }

    @Test
    fun everyBindingInflatesItsLayout() {
        // Inflated within the app theme so that layouts which refer to theme attributes can
        // resolve them.
        val inflater = LayoutInflater.from(ContextThemeWrapper(app, R.style.Theme_Velmetro))
        val bindings = listOf(
            "ActivityAbout", "ActivityDownloads", "ActivityMain", "ActivityPlayer", "ActivitySettings",
            "DialogActiveDownloads", "DialogDownload", "DialogPlaylists", "DialogQueue", "DialogServerNotification",
            "DialogSongDetails", "ItemActiveDownload", "ItemActiveDownloadFull", "ItemDetailRow", "ItemLocalSong",
            "ItemPlaylistSelect", "ItemQueue", "ItemRecentDownload", "ItemSearchResult", "ItemSearchSuggestion",
            "NavDrawerHeader"
        )
        for (name in bindings) {
            // Each generated Binding class is loaded by reflection and driven through its static
            // inflate(LayoutInflater) and its getRoot method.
            val cls = Class.forName("com.velmetro.music.databinding.${name}Binding")
            val binding = cls.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater)
            assertTrue(name, cls.getMethod("getRoot").invoke(binding) is View)
        }
    }

    @Test
    fun mainActivityStartsThenScansAndCaches() {
        // A cached song whose file does not exist; the final assertion expects it to be gone after
        // the scan.
        MusicDataManager.saveCachedLocalSongs(listOf(Song("Cached Song", "Someone", "/gone/cached.mp3", 200_000)))
        val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).apply { mkdirs() }
        // The expected title, Device Song, is this file name without its .mp3 extension.
        File(music, "Device Song.mp3").writeBytes(ByteArray(2048))
        val service = TestHost.bindPlayerService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for the background scan to write the cache before the UI is checked.
        TestHost.waitUntil { MusicDataManager.getCachedLocalSongs().any { it.title == "Device Song" } }
        assertEquals(View.VISIBLE, activity.binding.toolbar.visibility)
        assertTrue(activity.binding.btnLocalSongs.isSelected)
        assertEquals(service, activity.musicService)
        assertEquals(listOf("Device Song"), MusicDataManager.getCachedLocalSongs().map { it.title })
        // The count text reflects the single scanned file.
        assertEquals("1 songs", activity.binding.tvSongCount.text.toString())
    }
}
