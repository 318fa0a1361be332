/*
 * Drives MainActivity's local library under Robolectric, using files written into the public Music
 * and Download directories. Each file is paired with the duration and bitrate that the shadowed
 * MediaMetadataRetriever and MediaPlayer will report for it. Tests build fixtures with song(),
 * open the screen through start() or buildActivity, and then act on the song list through helpers.
 * The helpers lay out the RecyclerView, click rows, pick dialog items and choose popup menu
 * options, and the tests check both the views and MusicDataManager's stored state. A player
 * service is bound before each test, so a tap that starts playback reaches a real
 * MusicPlayerService.
 */
package com.velmetro.music

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.velmetro.music.data.MusicDataManager
import com.velmetro.music.service.MusicPlayerService
import com.velmetro.music.utils.MusicScanner
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The local library as a user meets it: songs in the Music and Download folders. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * Either directory may not exist yet; song() calls mkdirs on whichever one it writes into.
     */
    private val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
    private val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    /**
     * Bound again in setUp, so playback assertions read the same service instance the activity
     * plays through.
     */
    private lateinit var service: MusicPlayerService

    /** A device file with what the media framework would report for it. */
    private fun song(dir: File, name: String, durationMs: Long, size: Int, bitrate: String = "128000"): File {
        dir.mkdirs()
        // The file holds size zero bytes; only its length matters, because the size sort and the
        // details dialog read it, e.g. 3 * 1024 * 1024 bytes shows as "3.0 MB".
        val file = File(dir, name).apply { writeBytes(ByteArray(size)) }
        // Metadata is keyed by the file's path, so this must be the same path the scanner later
        // hands to the retriever; the duration is stored as a decimal string such as "200000".
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "$durationMs")
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_BITRATE, bitrate)
        // MediaPlayer's shadow needs its own entry for the same path, giving the length in
        // milliseconds, and 0 as the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(durationMs.toInt(), 0))
        return file
    }

    @Before
    fun setUp() {
        service = TestHost.bindPlayerService()
    }

    private fun start(): MainActivity {
        // Waits until the cache and the adapter agree on a non-zero count, so it never returns for
        // an empty library; emptyLibraryOffersAScan builds the activity itself for that reason.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.waitUntil {
            val cached = MusicDataManager.getCachedLocalSongs().size
            cached > 0 && cached == activity.binding.rvLocalSongs.adapter!!.itemCount
        }
        return activity
    }

    private fun titles(activity: MainActivity): List<String> {
        val rv = activity.binding.rvLocalSongs
        // findViewHolderForAdapterPosition only returns holders for rows that have been laid out,
        // so the list first gets an exact 1080 by 4000 pixel size; a row placed below that height
        // would come back null and the !! would throw.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.adapter!!.itemCount).map { i ->
            rv.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<android.widget.TextView>(R.id.tvSongTitle).text.toString()
        }
    }

    private fun row(activity: MainActivity, position: Int): RecyclerView.ViewHolder {
        // Called only for its measure and layout side effect, so that the requested position has a
        // bound view holder.
        titles(activity)
        return activity.binding.rvLocalSongs.findViewHolderForAdapterPosition(position)!!
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun chooseInLatestDialog(which: Int) {
        val list = latestDialog().listView
        // Clicks entry which of the dialog's list; for btnSort, indexes 0 to 3 pick title, date
        // added, duration and size.
        list.performItemClick(list, which, which.toLong())
        TestHost.waitUntil { true }
    }

    private fun editText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { editText(view.getChildAt(it)) }
        else -> null
    }

    private fun songOption(activity: MainActivity, position: Int, option: Int) {
        // option is a menu item id passed to findItem; these tests use 1 to add to a playlist, 2
        // for details and 3 to delete. The popup's listener is invoked through its shadow instead
        // of a tap on the shown menu.
        row(activity, position).itemView.findViewById<View>(R.id.btnSongMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(option))
        TestHost.waitUntil { true }
    }

    @Test
    fun libraryListsFiltersAndSortsTheDeviceSongs() {
        song(music, "Alpha.mp3", 200_000, 3000)
        song(music, "Beta.m4a", 90_000, 9000)
        song(downloads, "Gamma.mp3", 300_000, 1000)
        song(downloads, "Short Clip.mp3", 5_000, 500)
        song(music, "Call_9876543210.mp3", 120_000, 800)
        val activity = start()

        // Five files are written but three titles are expected: the 5-second clip and the Call_
        // file are left out. The titles are sorted here, so this check does not depend on the
        // list's default order.
        assertEquals(listOf("Alpha", "Beta", "Gamma"), titles(activity).sorted())
        assertEquals("3 songs", activity.binding.tvSongCount.text.toString())

        // The four orders of btnSort: title, date added, duration, size.
        File(music, "Beta.m4a").setLastModified(3_000_000_000)
        File(music, "Alpha.mp3").setLastModified(1_000_000_000)
        File(downloads, "Gamma.mp3").setLastModified(2_000_000_000)
        // The drawer's scan item rescans the device so the new modification times reach the cache;
        // the wait ends once Beta shows dateAdded 3_000_000, which is its 3_000_000_000 ms
        // timestamp in seconds.
        activity.binding.navView.menu.performIdentifierAction(R.id.nav_scan_device, 0)
        TestHost.waitUntil { MusicDataManager.getCachedLocalSongs().any { it.dateAdded == 3_000_000L } }
        // Expected orders, using the numbers set above. By title: A to Z. By date added, newest
        // first: Beta 3e9, Gamma 2e9, Alpha 1e9 ms. By duration, longest first: Gamma 300 s, Alpha
        // 200 s, Beta 90 s. By size, largest first: Beta 9000, Alpha 3000, Gamma 1000 bytes.
        val orders = listOf(
            listOf("Alpha", "Beta", "Gamma"), listOf("Beta", "Gamma", "Alpha"),
            listOf("Gamma", "Alpha", "Beta"), listOf("Beta", "Alpha", "Gamma")
        )
        orders.forEachIndexed { which, expected ->
            activity.binding.btnSort.performClick()
            chooseInLatestDialog(which)
            assertEquals(expected, titles(activity))
        }

        activity.binding.btnLocalSearchToggle.performClick()
        // The filter ignores case: "GAM" finds Gamma.
        activity.binding.etLocalSearch.setText("GAM")
        assertEquals(listOf("Gamma"), titles(activity))
        activity.binding.btnClearLocalSearch.performClick()
        // Clearing the search brings back all three songs.
        assertEquals(3, titles(activity).size)
    }

    @Test
    fun tappedSongPlaysWithTheShownListAsQueue() {
        song(music, "One.mp3", 200_000, 1000)
        song(music, "Two.mp3", 200_000, 2000)
        val activity = start()
        // Sorting by title puts One before Two, so row 0 is One and the expected queue order is
        // fixed.
        activity.binding.btnSort.performClick()
        chooseInLatestDialog(0)

        row(activity, 0).itemView.performClick()
        assertTrue(service.isPlaying)
        // The queue is the whole shown list in its shown order, not just the tapped song.
        assertEquals(listOf("One", "Two"), service.getQueue().map { it.title })
        assertEquals(View.VISIBLE, activity.binding.miniPlayerLayout.visibility)
        assertEquals("One", activity.binding.tvMiniTitle.text.toString())

        activity.binding.btnMiniNext.performClick()
        TestHost.waitUntil { activity.binding.tvMiniTitle.text.toString() == "Two" }
        // Recently played stores paths with the latest first, so Two comes before One.
        assertEquals(listOf(File(music, "Two.mp3").path, File(music, "One.mp3").path), MusicDataManager.getRecentlyPlayed())

        // Recent shows the played songs, most recent first; the mini player opens the player.
        activity.binding.chipRecent.performClick()
        assertEquals(listOf("Two", "One"), titles(activity))
        activity.binding.miniPlayerLayout.performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun songOptionsAddToPlaylistShowDetailsAndDelete() {
        song(music, "Keep.mp3", 200_000, 1000)
        // 3 MiB at 192000 bit/s, which the details dialog must show as "3.0 MB" and "192 kbps".
        // Under a title sort it sits at row 0, ahead of Keep.
        val doomed = song(music, "Doomed.mp3", 200_000, 3 * 1024 * 1024, bitrate = "192000")
        val activity = start()
        activity.binding.btnSort.performClick()
        chooseInLatestDialog(0)

        // Add to a new playlist, then once more: it is already there.
        songOption(activity, 0, 1)
        // The add-to-playlist dialog offers a create button; the dialog it opens becomes the
        // latest one, which is read just below.
        latestDialog().findViewById<View>(R.id.btnCreatePlaylist)!!.performClick()
        val create = latestDialog()
        editText(create.window!!.decorView)!!.setText("Road")
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.waitUntil { true }
        // The new playlist holds only the song whose options were opened.
        assertEquals(listOf(doomed.path), MusicDataManager.getPlaylists().single { it.name == "Road" }.songPaths)
        songOption(activity, 0, 1)
        val rv = latestDialog().findViewById<RecyclerView>(R.id.rvPlaylists)!!
        // measure(0, 0) passes UNSPECIFIED specs, and the 800 by 800 layout then binds the first
        // playlist row so it can be clicked.
        rv.measure(0, 0); rv.layout(0, 0, 800, 800)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Adding the same song a second time leaves the playlist unchanged and shows this toast.
        assertEquals("Already in Road", ShadowToast.getTextOfLatestToast())

        // The playlist chip lists the playlist's songs.
        activity.binding.chipPlaylists.performClick()
        val chooser = latestDialog().findViewById<RecyclerView>(R.id.rvPlaylists)!!
        chooser.measure(0, 0); chooser.layout(0, 0, 800, 800)
        chooser.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Picking the playlist in the chip's chooser filters the list to its songs; chipAll then
        // restores the full list for the steps below.
        assertEquals(listOf("Doomed"), titles(activity))
        activity.binding.chipAll.performClick()

        songOption(activity, 0, 2)
        val details = latestDialog()
        fun detail(row: Int) = details.findViewById<View>(row)!!.findViewById<android.widget.TextView>(R.id.tvDetailValue).text.toString()
        // The bitrate row is waited for instead of read at once, because its value is filled in
        // after the dialog shows.
        TestHost.waitUntil { detail(R.id.rowBitrate) == "192 kbps" }
        assertEquals("3.0 MB", detail(R.id.rowSize))

        songOption(activity, 0, 3)
        // The positive button confirms the delete; the test waits for the file to leave the disk
        // before it checks the list and the cache.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.waitUntil { !doomed.exists() }
        assertEquals(listOf("Keep"), titles(activity))
        assertEquals(listOf("Keep"), MusicDataManager.getCachedLocalSongs().map { it.title })
    }

    @Test
    fun favoritesChipListsOnlyFavourites() {
        song(music, "Loved.mp3", 200_000, 1000)
        song(music, "Plain.mp3", 200_000, 1000)
        // Marked before the activity starts, so the first load already knows the favourite.
        MusicDataManager.toggleFavorite(File(music, "Loved.mp3").path)
        val activity = start()
        activity.binding.chipFavorites.performClick()
        assertEquals(listOf("Loved"), titles(activity))
    }

    @Test
    fun emptyLibraryOffersAScan() {
        // Built directly because start() waits for a non-empty library and would never return
        // here.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.waitUntil { true }
        assertEquals(View.VISIBLE, activity.binding.layoutEmpty.visibility)
        assertEquals(View.VISIBLE, activity.binding.btnScanFromEmpty.visibility)
        assertEquals("0 songs", activity.binding.tvSongCount.text.toString())
    }

    @Test
    fun scannerDropsShortClipsRecordingsAndDuplicates() {
        song(music, "Tune.mp3", 200_000, 1000)
        song(downloads, "tune.mp3", 200_000, 1000)
        song(music, "reward_coin.mp3", 60_000, 1000)
        song(music, "Recording_2024.mp3", 60_000, 1000)
        song(File(music, "CallRecorder"), "Mum.mp3", 60_000, 1000)
        song(music, "Ringback.mp3", 12_000, 1000)
        song(music, "Unknown Length.mp3", 0, 1000)
        // Calls the scanner directly, without the activity. Of seven files only two titles are
        // expected. Tune.mp3 and tune.mp3 differ only in case, and just one of them is kept. The
        // file reporting a 0 duration is kept. reward_coin, Recording_2024, CallRecorder/Mum and
        // the 12-second Ringback are dropped. Lowercasing lets the check hold whichever copy of
        // tune survives.
        val found = MusicScanner.scanDownloadsFolder(RuntimeEnvironment.getApplication()).map { it.title }
        assertEquals(listOf("tune", "unknown length"), found.map { it.lowercase() }.sorted())
    }

    @Test
    fun drawerOpensEachScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screens = mapOf(
            R.id.nav_downloads to DownloadsActivity::class.java, R.id.nav_settings to SettingsActivity::class.java,
            R.id.nav_about to AboutActivity::class.java
        )
        // Each drawer item should start one activity; nextStartedActivity consumes the intent, so
        // each pass of the loop reads the intent its own item started.
        for ((item, screen) in screens) {
            activity.binding.navView.menu.performIdentifierAction(item, 0)
            val started: Intent = shadowOf(activity).nextStartedActivity
            assertEquals(screen.name, started.component?.className)
        }
    }
}
