/*
 * Tests PlayerActivity and MusicPlayerService together. setUp writes two short WAV files and
 * creates the real service. It registers the service's binder with Robolectric so the activity's
 * bindService reaches this instance, and it starts the first song before the activity is built.
 * Every step runs on the main looper, which the helpers drain or advance. click() performs a click
 * and runs the pending tasks. idle(n) moves the clock n seconds, so one-second refresh loops,
 * sleep timers and song completions take place. Assertions compare the screen with the service's
 * state, and notification actions reach the service through onStartCommand.
 */
package com.velmetro.music

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.velmetro.music.service.MusicPlayerService
import com.velmetro.music.service.QueueItem
import com.velmetro.music.service.RepeatMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

/**
 * The player screen and the notification actions, with a queue of two WAV files playing in the
 * real service (Robolectric's MediaPlayer told their durations).
 */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var serviceController: ServiceController<MusicPlayerService>
    private lateinit var service: MusicPlayerService
    private lateinit var controller: ActivityController<PlayerActivity>
    private lateinit var activity: PlayerActivity

    @Before
    fun setUp() {
        // 35 and 40 seconds long. Only the first gets an artist tag, so the second shows the
        // fallback "Unknown Artist".
        val alpha = audioFile("Alpha - One.wav", 35)
        val beta = audioFile("Beta - Two.wav", 40)
        ShadowMediaMetadataRetriever.addMetadata(alpha.path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Alpha Band")

        serviceController = Robolectric.buildService(MusicPlayerService::class.java).create()
        service = serviceController.get()
        val binder = service.onBind(Intent(app, MusicPlayerService::class.java))
        // Registers the binder so that a bindService for this intent connects to the service
        // created above, which is the same instance the tests assert on.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, MusicPlayerService::class.java),
            ComponentName(app, MusicPlayerService::class.java),
            binder
        )
        // Queue and playback are set up before the activity exists, so its first bind already
        // finds the first song playing.
        service.setQueue(listOf(QueueItem("Alpha - One", alpha.path), QueueItem("Beta - Two", beta.path)), 0)
        service.playAtIndex(0)

        controller = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        activity = controller.get()
        idle()
    }

    @After
    fun tearDown() {
        // The activity goes through pause, stop and destroy before the service is destroyed.
        controller.pause().stop().destroy()
        serviceController.destroy()
    }

    @Test
    fun showsTrackAndTimesAndSkips() {
        assertEquals("Alpha - One", text(R.id.tvPlayerTitle))
        assertEquals("Alpha Band", text(R.id.tvPlayerArtist))
        assertEquals("0:35", text(R.id.tvTotalTime))
        // The seek bar's maximum is the song length in milliseconds: 35 s gives 35_000.
        assertEquals(35_000, activity.findViewById<SeekBar>(R.id.seekBar).max)
        assertIcon(R.drawable.ic_pause_large, R.id.btnPlayPause)

        // The screen refreshes once a second and Robolectric's clock also moves a few ms with the
        // UI work, so the shown position may be up to a second behind the player's.
        idle(3)
        val progress = activity.findViewById<SeekBar>(R.id.seekBar).progress
        assertTrue(progress >= 2_000)
        // After 3 s the bar shows at least 2 s and trails the service's position by no more than
        // one 1 s refresh.
        assertTrue(service.getCurrentPosition() - progress in 0..1_000)
        assertEquals(activity.formatTimerTime(progress.toLong()), text(R.id.tvCurrentTime))

        click(R.id.btnNext)
        assertEquals(1, service.currentIndex)
        assertEquals("Beta - Two", text(R.id.tvPlayerTitle))
        assertEquals("Unknown Artist", text(R.id.tvPlayerArtist))
        assertEquals("0:40", text(R.id.tvTotalTime))

        click(R.id.btnPrevious)
        assertEquals(0, service.currentIndex)
        assertEquals("Alpha - One", text(R.id.tvPlayerTitle))

        click(R.id.btnPlayPause)
        assertFalse(service.isPlaying)
        assertIcon(R.drawable.ic_play_large, R.id.btnPlayPause)
    }

    @Test
    fun playModeCyclesWithItsIcons() {
        val btn = activity.findViewById<ImageButton>(R.id.btnPlayMode)
        // Off shows the repeat icon dimmed to 0.4 alpha; the clicks below cycle through all, one
        // and shuffle and then back to off.
        assertIcon(R.drawable.ic_repeat, R.id.btnPlayMode)
        assertEquals(0.4f, btn.alpha, 0.001f)

        click(R.id.btnPlayMode)
        assertEquals(RepeatMode.ALL, service.repeatMode)
        assertIcon(R.drawable.ic_repeat, R.id.btnPlayMode)
        assertEquals(1f, btn.alpha, 0.001f)

        click(R.id.btnPlayMode)
        assertEquals(RepeatMode.ONE, service.repeatMode)
        assertIcon(R.drawable.ic_repeat_one, R.id.btnPlayMode)

        click(R.id.btnPlayMode)
        // Shuffle sets repeat to OFF and has its own icon; the next click leaves shuffle and
        // returns to the dimmed repeat icon.
        assertTrue(service.isShuffleEnabled)
        assertEquals(RepeatMode.OFF, service.repeatMode)
        assertIcon(R.drawable.ic_shuffle, R.id.btnPlayMode)

        click(R.id.btnPlayMode)
        assertFalse(service.isShuffleEnabled)
        assertIcon(R.drawable.ic_repeat, R.id.btnPlayMode)
        assertEquals(0.4f, btn.alpha, 0.001f)
    }

    @Test
    fun queueDialogPlaysTheTappedRow() {
        click(R.id.btnQueue)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("2 songs", (dialog.findViewById<TextView>(R.id.tvQueueCount))!!.text.toString())
        val rv = dialog.findViewById<RecyclerView>(R.id.rvQueue)!!
        // The playing marker shows only on the current row, which is index 0.
        val first = rv.findViewHolderForAdapterPosition(0)!!.itemView
        val second = rv.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.ivQueuePlaying).visibility)
        assertEquals(View.GONE, second.findViewById<View>(R.id.ivQueuePlaying).visibility)

        // Tapping a row plays it and closes the dialog.
        second.performClick()
        idle()
        assertEquals(1, service.currentIndex)
        assertTrue(service.isPlaying)
        assertFalse(dialog.isShowing)
        assertEquals("Beta - Two", text(R.id.tvPlayerTitle))
    }

    @Test
    fun sleepTimerCountsDownAndCancels() {
        click(R.id.btnSleepTimerBar)
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        // The chooser's only SeekBar; at progress 0 its label reads "5 min".
        val seekBar = views(chooser.window!!.decorView).filterIsInstance<SeekBar>().single()
        seekBar.progress = 0
        assertTrue(views(chooser.window!!.decorView).any { it is TextView && it.text.toString() == "5 min" })
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(service.isSleepTimerActive())
        // 5 min is 300_000 ms; the range allows for the few ms the clock moves while the dialog is
        // handled.
        assertTrue(service.sleepTimerRemainingMs in 299_000..300_000)
        assertEquals(activity.formatTimerTime(service.sleepTimerRemainingMs), text(R.id.tvSleepTimerStatus))

        idle(2)
        // Two seconds later the remaining time is 2 s lower, and the status view shows it through
        // formatTimerTime.
        assertTrue(service.sleepTimerRemainingMs in 297_000..298_000)
        assertEquals(activity.formatTimerTime(service.sleepTimerRemainingMs), text(R.id.tvSleepTimerStatus))

        click(R.id.btnSleepTimerBar)
        val status = ShadowDialog.getLatestDialog() as AlertDialog
        // While a timer runs, the same button opens a separate status dialog, not the chooser.
        assertTrue(status !== chooser)
        val shown = activity.formatTimerTime(service.sleepTimerRemainingMs)
        // The dialog's time view is found by matching the text it shows at this moment.
        val timeTv = views(status.window!!.decorView).filterIsInstance<TextView>().first { it.text.toString() == shown }
        idle(3)
        // The dialog's countdown and the service's ticks run on separate 1 s loops: one behind at most.
        val left = seconds(text(R.id.tvSleepTimerStatus))
        // Starting from about 298 s, idle(3) leaves 293 to 295 s, read back from "m:ss" by
        // seconds().
        assertTrue(left in 293..295)
        assertTrue(seconds(timeTv.text.toString()) - left in 0..1)

        // The status dialog's positive button cancels the timer. The status view returns to
        // "Timer", still reads "Timer" two seconds later, and playback continues.
        status.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(service.isSleepTimerActive())
        assertFalse(status.isShowing)
        assertEquals("Timer", text(R.id.tvSleepTimerStatus))
        idle(2)
        assertEquals("Timer", text(R.id.tvSleepTimerStatus))
        assertTrue(service.isPlaying)
    }

    @Test
    fun formatTimerTime() {
        assertEquals("0:00", activity.formatTimerTime(0))
        // Milliseconds are truncated to whole seconds: 59_999 shows as 0:59. Hours appear from one
        // hour up, and the minutes are then padded: 3_723_000 ms is 1 h 2 min 3 s, shown as
        // "1:02:03".
        assertEquals("0:59", activity.formatTimerTime(59_999))
        assertEquals("4:59", activity.formatTimerTime(299_000))
        assertEquals("5:00", activity.formatTimerTime(300_000))
        assertEquals("59:59", activity.formatTimerTime(3_599_000))
        assertEquals("1:02:03", activity.formatTimerTime(3_723_000))
    }

    @Test
    fun previousInShuffleRetracesHistory() {
        // Three clicks of the mode button step from off through all and one to shuffle.
        repeat(3) { click(R.id.btnPlayMode) }
        assertTrue(service.isShuffleEnabled)

        click(R.id.btnNext)
        assertEquals(1, service.currentIndex)
        // With only two songs, next went to index 1, and previous returns to the song played
        // before it, index 0.
        click(R.id.btnPrevious)
        assertEquals(0, service.currentIndex)
        assertEquals("Alpha - One", text(R.id.tvPlayerTitle))
    }

    @Test
    fun repeatAllWrapsAtTheEnd() {
        click(R.id.btnPlayMode)
        assertEquals(RepeatMode.ALL, service.repeatMode)
        click(R.id.btnNext)
        assertEquals(1, service.currentIndex)

        // The last song runs to its end and the queue starts again.
        idle(41)
        assertEquals(0, service.currentIndex)
        assertTrue(service.isPlaying)
        assertEquals("Alpha - One", text(R.id.tvPlayerTitle))

        // From index 0, the two nexts go to 1 and then wrap back to 0.
        click(R.id.btnNext)
        click(R.id.btnNext)
        assertEquals(0, service.currentIndex)
    }

    /** The notification's actions reach the service through onStartCommand. */
    @Test
    fun notificationActionsPauseSkipAndStop() {
        // Each command carries a new start id, from 1 to 4; the flags are 0.
        serviceController.withIntent(action(MusicPlayerService.ACTION_PLAY_PAUSE)).startCommand(0, 1)
        idle()
        assertFalse(service.isPlaying)
        assertIcon(R.drawable.ic_play_large, R.id.btnPlayPause)

        serviceController.withIntent(action(MusicPlayerService.ACTION_PLAY_PAUSE)).startCommand(0, 2)
        idle()
        assertTrue(service.isPlaying)

        serviceController.withIntent(action(MusicPlayerService.ACTION_NEXT)).startCommand(0, 3)
        idle()
        assertEquals(1, service.currentIndex)
        assertEquals("Beta - Two", text(R.id.tvPlayerTitle))

        // Stop releases the player, which leaves mediaPlayer null. The service also stops itself,
        // and the activity's icon returns to play.
        serviceController.withIntent(action(MusicPlayerService.ACTION_STOP)).startCommand(0, 4)
        idle()
        assertFalse(service.isPlaying)
        assertNull(service.mediaPlayer)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertIcon(R.drawable.ic_play_large, R.id.btnPlayPause)
    }

    /** A sleep fade ends with the player it fades: a song skipped to meanwhile plays on. */
    @Test
    fun sleepFadeLeavesASkippedToSongPlaying() {
        // The 1 s sleep timer expires during idle(1), and the skip comes after; three seconds
        // later the skipped-to song must still be playing.
        service.startSleepTimer(1_000)
        idle(1)
        click(R.id.btnNext)
        idle(3)
        assertEquals(1, service.currentIndex)
        assertTrue(service.isPlaying)
    }

    /** A failed stream's pending retry does not replace a local song played meanwhile. */
    @Test
    fun failedStreamRetryYieldsToALocalSong() {
        // Plain text, not audio, so playing it as a stream fails.
        val broken = File(app.filesDir, "broken.bin").apply { writeText("not audio at all") }
        var pauses = 0
        // Counts every playback report of false, that is, every pause.
        service.registerListener("test", onPlayback = { if (!it) pauses++ })
        service.playUrl("file://${broken.path}", "Broken stream")
        // playUrl reports a pause as it starts, the player's error one more. ExoPlayer's thread
        // waits on Robolectric's clock, so the clock moves while waiting.
        TestHost.waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); pauses == 2 }

        // Plays a local song after the failure; two seconds later it must still be the current
        // song and still playing.
        service.playAtIndex(0)
        idle(2)
        assertEquals("Alpha - One", service.currentTitle)
        assertTrue(service.isPlaying)
    }

    // ── helpers ───────────────────────────────────────────────────────────

    private fun action(name: String) = Intent(app, MusicPlayerService::class.java).setAction(name)

    private fun idle(seconds: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        // idle() runs only the tasks already due; idleFor advances the clock, so delayed tasks
        // falling within that time run too.
        if (seconds > 0) looper.idleFor(Duration.ofSeconds(seconds)) else looper.idle()
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun assertIcon(drawableId: Int, buttonId: Int) {
        assertEquals(drawableId, shadowOf(activity.findViewById<ImageButton>(buttonId).drawable).createdFromResId)
    }

    /**
     * Folds "m:ss" or "h:mm:ss" into seconds: "4:53" gives 4 * 60 + 53 = 293.
     */
    private fun seconds(mss: String) = mss.split(":").fold(0) { acc, part -> acc * 60 + part.toInt() }

    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * Writes a mono 8 kHz 16-bit WAV of a 440 Hz tone lasting [seconds], and tells Robolectric's
     * MediaPlayer its duration.
     */
    private fun audioFile(name: String, seconds: Int): File {
        val rate = 8000
        val samples = rate * seconds
        val file = File(app.filesDir, name)
        // DataOutputStream writes big-endian, so le32 and le16 reverse the bytes to produce the
        // little-endian fields WAV uses.
        DataOutputStream(FileOutputStream(file).buffered()).use { out ->
            fun le32(v: Int) = out.writeInt(Integer.reverseBytes(v))
            fun le16(v: Int) = out.writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
            // The RIFF size is 36 header bytes plus the data. A 35 s file has 280_000 samples and
            // 560_000 data bytes, giving a RIFF size of 560_036.
            out.writeBytes("RIFF"); le32(36 + samples * 2); out.writeBytes("WAVE")
            // The 16-byte fmt chunk: PCM (1), one channel, 8000 Hz, 16000 bytes per second, 2-byte
            // blocks and 16 bits per sample.
            out.writeBytes("fmt "); le32(16); le16(1); le16(1); le32(rate); le32(rate * 2); le16(2); le16(16)
            out.writeBytes("data"); le32(samples * 2)
            // Each sample is a 440 Hz sine scaled to plus or minus 8000, inside the 16-bit range.
            for (i in 0 until samples) le16((sin(2 * PI * 440 * i / rate) * 8000).toInt())
        }
        // Registers the duration in milliseconds for this path with the shadow MediaPlayer, with a
        // zero preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(seconds * 1000, 0))
        return file
    }
}
