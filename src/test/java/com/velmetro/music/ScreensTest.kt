/*
 * Robolectric checks of the About and Downloads screens. About is driven by clicks, and the
 * intents that Robolectric records as started are read back in order. Downloads draws running
 * entries from the shared MainActivity.runningDownloads map and recent songs from
 * MusicDataManager. The test changes both sources and advances the main looper's clock so that the
 * screen's refresh picks up each change.
 */
package com.velmetro.music

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.velmetro.music.data.MusicDataManager
import com.velmetro.music.model.Song
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The About and Downloads screens reached from the drawer. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * This runs even when an assertion fails, so a leftover "dl-1" entry cannot show up on another
     * test's Downloads screen.
     */
    @After
    fun tearDown() {
        // A companion map outlives the test's application.
        MainActivity.runningDownloads.clear()
    }

    @Test
    fun aboutSharesTheAppAndMailsTheDeveloper() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.btnShareApp).performClick()
        // nextStartedActivity removes the intent it returns, so the later mail check sees only the
        // second click's intent.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Velmetro Music"))

        activity.findViewById<View>(R.id.btnContactDeveloper).performClick()
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:support@velmetro.app", mail.data.toString())
        assertEquals("Velmetro Music 3.2", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        // The navigation button is taken to be the toolbar's only ImageButton child. single()
        // throws if the toolbar holds none or more than one.
        val toolbar = activity.findViewById<ViewGroup>(R.id.toolbarAbout)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downloadsShowsRunningAndRecentWithDeleteAndClear() {
        // The entry is seeded before the activity is built, so the first render already lists it.
        // Its progress and status are changed in place further down.
        MainActivity.runningDownloads["dl-1"] =
            MainActivity.BackgroundDownload("Gamma - Three", 1001, 42f, "Downloading: 42%")
        val app = RuntimeEnvironment.getApplication()
        // Real files are written because deleting a recent entry must remove its file from disk,
        // while clearing the history must not.
        val kept = File(app.filesDir, "Delta - Four.m4a").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val deleted = File(app.filesDir, "Epsilon - Five.m4a").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        // Epsilon is added second, which makes it the newest entry and therefore the first row.
        MusicDataManager.addRecentDownload(Song("Delta - Four", "Delta", kept.path, 30_000))
        MusicDataManager.addRecentDownload(Song("Epsilon - Five", "Epsilon", deleted.path, 31_000))

        val activity = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        // With no seconds given, idle runs only the tasks already due and leaves the clock where
        // it is.
        idle()
        val active = activity.findViewById<LinearLayout>(R.id.layoutActiveDownloads)
        assertEquals(1, active.childCount)
        assertEquals("Gamma - Three", active.getChildAt(0).text(R.id.tvDownloadItemTitle))
        assertEquals("42%", active.getChildAt(0).text(R.id.tvDownloadItemPercent))
        assertEquals("Downloading: 42%", active.getChildAt(0).text(R.id.tvDownloadStatus))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvActiveLabel).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutEmptyState).visibility)

        // Progress and the end of the download show within a second.
        MainActivity.runningDownloads["dl-1"]!!.apply { progress = 80f; status = "Downloading: 80%" }
        // Advancing the clock by one second lets the screen's periodic refresh run once with the
        // new values.
        idle(1)
        assertEquals("80%", active.getChildAt(0).text(R.id.tvDownloadItemPercent))
        // The bar takes the progress as an int, so 80f reads back as 80.
        assertEquals(80, active.getChildAt(0).findViewById<ProgressBar>(R.id.progressDownloadItem).progress)
        MainActivity.runningDownloads.clear()
        idle(1)
        assertEquals(View.GONE, active.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvActiveLabel).visibility)

        // Newest first: Epsilon, then Delta.
        val recent = activity.findViewById<LinearLayout>(R.id.layoutRecentDownloads)
        assertEquals(2, recent.childCount)
        assertEquals("Epsilon - Five", recent.getChildAt(0).text(R.id.tvRecentDownloadTitle))
        assertEquals("Epsilon", recent.getChildAt(0).text(R.id.tvRecentDownloadArtist))
        // Deleting Epsilon removes its file, its stored entry and its row, which leaves Delta as
        // the only row.
        recent.getChildAt(0).findViewById<View>(R.id.btnDeleteRecent).performClick()
        assertFalse(deleted.exists())
        assertEquals(listOf(kept.path), MusicDataManager.getRecentDownloads().map { it.path })
        assertEquals(1, recent.childCount)
        assertEquals("Delta - Four", recent.getChildAt(0).text(R.id.tvRecentDownloadTitle))

        // Clearing the history empties the stored list and the rows but keeps the Delta file, as
        // the next lines check.
        activity.findViewById<View>(R.id.btnClearHistory).performClick()
        assertTrue(MusicDataManager.getRecentDownloads().isEmpty())
        assertTrue(kept.exists())
        assertEquals(0, recent.childCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutRecentHeader).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dividerRecent).visibility)
        // With no running and no recent downloads left, the recent header and divider hide and the
        // empty state appears.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutEmptyState).visibility)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * For seconds above zero, idleFor moves the looper clock forward and runs each task that falls
     * due in that span. For example, idle(1) covers a refresh posted up to 1000 ms ahead.
     */
    private fun idle(seconds: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        if (seconds > 0) looper.idleFor(Duration.ofSeconds(seconds)) else looper.idle()
    }
}
