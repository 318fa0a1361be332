/*
 * Exercises MainActivity's online features against a StubServer that the app is pointed at before
 * each test. The server's request log shows which endpoints the app called. Search, suggestions
 * and history chips are driven through the search views. Tapping a result streams it into the
 * bound player service and queues recommendations. Downloads are started from a result row and
 * checked on disk, in MusicDataManager, in toasts and in notifications. Two tests call
 * DownloadProgressListener and DownloadInBackgroundClick directly, and one installs a
 * MediaExtractor shadow and a pass-through AAC decoder so the MP3 conversion can run.
 */
package com.velmetro.music

import android.app.NotificationManager
import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velmetro.music.data.DownloadFormat
import com.velmetro.music.data.MusicDataManager
import com.velmetro.music.databinding.DialogDownloadBinding
import com.velmetro.music.model.SearchResult
import com.velmetro.music.service.MusicPlayerService
import com.velmetro.stub.StubServer
import java.io.File
import java.time.Duration
import kotlin.jvm.internal.Ref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Search, suggestions, streaming, recommendations and downloads against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class OnlineFlowTest {

    private lateinit var server: StubServer
    private lateinit var service: MusicPlayerService
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Started and pointed at before the activity is built, so the activity's first requests
        // already go to this server; tearDown stops it.
        server = StubServer().start()
        server.pointAppAtSelf()
        service = TestHost.bindPlayerService()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.waitUntil { true }
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun search(query: String) {
        activity.binding.btnSearch.performClick()
        activity.binding.etSearch.setText(query)
        activity.binding.btnDoSearch.performClick()
        // The progress bar returning to GONE marks the search as finished, and search() returns
        // only then, so result assertions read a settled list.
        TestHost.waitUntil { activity.binding.progressBar.visibility == View.GONE }
    }

    private fun resultRow(position: Int): View {
        val rv = activity.binding.rvSearchResults
        // An exact 1080 by 4000 pixel layout gives findViewHolderForAdapterPosition a laid-out row
        // to return; without it the result would be null and the !! would throw.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Titles in adapter order, with every row read through resultRow.
     */
    private fun resultTitles() = (0 until activity.binding.rvSearchResults.adapter!!.itemCount)
        .map { resultRow(it).findViewById<TextView>(R.id.tvResultTitle).text.toString() }

    @Test
    fun searchShowsTheMatchingSongsOrSaysWhyNot() {
        search("ember coast")
        assertEquals(
            listOf("Ember Coast - Salt and Static", "Ember Coast - Northern Wires", "Ember Coast - Low Tide Radio"),
            resultTitles()
        )
        search("harpsichord")
        assertEquals(View.VISIBLE, activity.binding.layoutEmpty.visibility)
        // A query with no matches shows the empty layout, with the query quoted in the message.
        assertEquals("No results found for \"harpsichord\"", activity.binding.tvEmpty.text.toString())

        // A history chip searches again.
        val chip = (0 until activity.binding.chipGroupHistory.childCount).map { activity.binding.chipGroupHistory.getChildAt(it) as TextView }
        // History chips are ordered newest first, so index 1 is "ember coast", and clicking it
        // brings back its three results.
        assertEquals(listOf("harpsichord", "ember coast"), chip.map { it.text.toString() })
        chip[1].performClick()
        TestHost.waitUntil { activity.binding.progressBar.visibility == View.GONE }
        assertEquals(3, resultTitles().size)
    }

    @Test
    fun typingShowsSuggestionsThatFillTheFieldOrSearch() {
        activity.binding.btnSearch.performClick()
        activity.binding.etSearch.requestFocus()
        activity.binding.etSearch.setText("lumen")
        // Advances the main looper's clock by 300 ms, so tasks posted after typing with up to that
        // delay run; the test then only has to wait for the suggestion list to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val rv = activity.binding.rvSearchSuggestions
        TestHost.waitUntil { rv.visibility == View.VISIBLE }
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 2000)
        val second = rv.findViewHolderForAdapterPosition(1)!!.itemView
        // Row 1 is checked; its text is one of the suggestions returned for "lumen".
        assertEquals("lumen drift neon orchard", second.findViewById<TextView>(R.id.tvSuggestion).text.toString())

        // The arrow copies the suggestion into the field without searching: the log must hold no
        // /search request that contains "neon".
        second.findViewById<View>(R.id.ivSuggestionArrow).performClick()
        assertEquals("lumen drift neon orchard", activity.binding.etSearch.text.toString())
        assertTrue(server.requestLog.none { it.contains("/search") && it.contains("neon") })

        // Tapping the row itself runs the search, which gives the single matching result.
        second.performClick()
        TestHost.waitUntil { activity.binding.progressBar.visibility == View.GONE }
        assertEquals(listOf("Lumen Drift - Neon Orchard"), resultTitles())
    }

    @Test
    fun tappedResultStreamsAndQueuesItsRecommendationsThenRelatedSongsFollow() {
        search("midnight rails")
        resultRow(0).performClick()
        // Two waits: first for the tapped song's audio request, then for recommendations to grow
        // the queue past that one item.
        TestHost.waitUntil { server.requestLog.any { it.startsWith("GET /audio/vmNovaLn001") } }
        TestHost.waitUntil { service.getQueueSize() > 1 }
        assertEquals("Nova Lane - Midnight Rails", service.getQueue()[0].title)
        assertEquals(View.VISIBLE, activity.binding.miniPlayerLayout.visibility)
        assertEquals("Nova Lane - Midnight Rails", activity.binding.tvMiniTitle.text.toString())
        // The thumbnail was also fetched from the server, under the same id as the audio.
        assertTrue(server.requestLog.any { it.startsWith("GET /vi/vmNovaLn001/hqdefault.jpg") })

        // The queue runs out: songs related to the last one play.
        service.playAtIndex(service.getQueueSize() - 1)
        val last = service.getCurrentQueueItem()!!.videoId
        service.onQueueExhausted!!.invoke()
        // Finished when a different item is current and the activity is no longer loading; that
        // item must be online and must follow a POST to the next endpoint.
        TestHost.waitUntil { service.getCurrentQueueItem()?.videoId != last && !activity.isLoadingRecommendation }
        assertTrue(service.getCurrentQueueItem()!!.isOnline)
        assertTrue(server.requestLog.any { it.startsWith("POST /music/youtubei/v1/next") })
    }

    private fun downloadFirstResult(query: String) {
        search(query)
        // The download button of the first result; what gets written depends on
        // MusicDataManager.downloadFormat.
        resultRow(0).findViewById<View>(R.id.btnDownload).performClick()
    }

    private fun musicFile(name: String) =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Velmetro/$name")

    @Test
    fun downloadKeepsTheFileWithItsThumbnailAndListsIt() {
        // WEBM keeps the file as fetched from /audio/<id>.webm, so the test expects no conversion
        // and a .webm name.
        MusicDataManager.downloadFormat = DownloadFormat.WEBM
        downloadFirstResult("glass lanterns")
        val song = musicFile("Nova Lane - Glass Lanterns.webm")
        TestHost.waitUntil { MusicDataManager.getCachedLocalSongs().any { it.path == song.path } }
        // A .jpg with the same base name is saved next to the song, and the remote thumbnail URL
        // is recorded against the song's path.
        assertTrue(musicFile("Nova Lane - Glass Lanterns.jpg").length() > 0)
        assertTrue(server.requestLog.any { it.startsWith("GET /audio/vmNovaLn003.webm") })
        assertEquals("${server.baseUrl}/vi/vmNovaLn003/hqdefault.jpg", MusicDataManager.getThumbnailUrl(song.path))
        assertEquals("Nova Lane - Glass Lanterns", MusicDataManager.getRecentDownloads().single().title)
        assertEquals("Downloaded: Nova Lane - Glass Lanterns", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backgroundDownloadMovesItsProgressToANotification() {
        downloadFirstResult("cold brass")
        // Sends the running download to the background from its dialog; it then appears in
        // MainActivity.runningDownloads and as a notification titled with the song.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDownloadBackground).performClick()
        val title = "Marek Ostrow - Cold Brass"
        assertEquals(title, MainActivity.runningDownloads.values.single().title)
        val notifications = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(title, shadowOf(notifications.allNotifications.single()).contentTitle)
        // The single notification is updated in place until its text reads "Downloaded"; by then
        // the .m4a exists and the running entry is gone.
        TestHost.waitUntil { shadowOf(notifications.allNotifications.single()).contentText == "Downloaded" }
        assertTrue(musicFile("$title.m4a").exists())
        assertTrue(MainActivity.runningDownloads.isEmpty())
    }

    @Test
    fun progressGoesToTheDialogUntilTheDownloadIsSentToTheBackground() {
        // The download dialog is built by hand and registered under "d1", the same id the listener
        // and the background click receive.
        val views = DialogDownloadBinding.inflate(activity.layoutInflater)
        val dialog = AlertDialog.Builder(activity).setView(views.root).show()
        activity.activeDownloadDialogs["d1"] = dialog
        // The same FloatRef is handed to both the listener and DownloadInBackgroundClick.
        val progress = Ref.FloatRef()
        val listener = DownloadProgressListener(activity, "d1", views.tvDialogPercent, views.tvDialogTitle, progress, views.progressBarDialog)
        // Calls the listener with a progress value and a status line, then waits on TestHost
        // before the asserts read the views.
        fun report(value: Float, line: String) = listener(value, line).also { TestHost.waitUntil { true } }

        // A value of -2 with a line puts the line in the percent view and sets the title to
        // "Downloading...".
        report(-2f, "Extracting audio...")
        assertEquals("Extracting audio..." to "Downloading...", views.tvDialogPercent.text.toString() to views.tvDialogTitle.text.toString())
        // 42.9 shows as 42 in both the bar and the text, because the fraction is dropped, not
        // rounded.
        report(42.9f, "Downloading: 42%")
        assertEquals(42, views.progressBarDialog.progress)
        assertEquals("42%", views.tvDialogPercent.text.toString())
        // A 0 value with an empty line leaves the last shown percentage in place.
        report(0f, "")
        assertEquals("42%", views.tvDialogPercent.text.toString())
        // A value of -1 shows the failure line unchanged.
        report(-1f, "Extract failed: gone")
        assertEquals("Extract failed: gone", views.tvDialogPercent.text.toString())

        // In the background only the notification moves; a tap on it lists the download.
        val result = SearchResult("Song", "Artist", "1:02", "", server.watchUrl("vmNovaLn001"))
        // After the download moves to the background, the dialog bar stays at 42. The 55 goes to
        // the running download's status and to the notification's progress instead.
        DownloadInBackgroundClick(activity, "d1", result, progress, dialog).onClick(views.btnDownloadBackground)
        report(55f, "Downloading: 55%")
        assertEquals(42, views.progressBarDialog.progress)
        assertEquals("Downloading: 55%", MainActivity.runningDownloads["d1"]!!.status)
        val notifications = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val notification = notifications.allNotifications.single()
        assertEquals(55, shadowOf(notification).progress)
        // Firing the notification's intent starts MainActivity. Building that activity from the
        // started intent opens the dialog listing running downloads, and its first row is the one
        // started here.
        notification.contentIntent.send()
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        val list = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.layoutDownloadItems)
        assertEquals("Song", list.getChildAt(0).findViewById<TextView>(R.id.tvDownloadItemTitle).text.toString())
        // runningDownloads belongs to MainActivity's class, not to an instance, so it is cleared
        // to keep this entry out of later tests.
        MainActivity.runningDownloads.clear()
    }

    /** The device's extractor: a downloaded m4a holds one AAC track (16-bit PCM here, a second of it). */
    @Implements(MediaExtractor::class)
    class DownloadedAacExtractor : ShadowMediaExtractor() {
        @Implementation
        override fun setDataSource(path: String) {
            // Each data source gets one mono 44.1 kHz AAC track with 44100 * 2 = 88200 bytes of
            // sample data, one second of 16-bit samples. The track is added before
            // super.setDataSource, so it exists when the source is opened.
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1)
            addTrack(DataSource.toDataSource(path), format, ByteArray(44100 * 2))
            super.setDataSource(path)
        }
    }

    @Test
    @Config(shadows = [DownloadedAacExtractor::class])
    fun mp3FormatConvertsTheDownloadWithJump3r() {
        MusicDataManager.downloadFormat = DownloadFormat.MP3
        val aac = MediaFormat.MIMETYPE_AUDIO_AAC
        // The decoder copies each input buffer to its output unchanged, so the track's bytes pass
        // through as PCM; both buffer sizes are 8192.
        ShadowMediaCodec.addDecoder(aac, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
        // Registers a codec named by the AAC MIME type, with capabilities for the same format, so
        // a codec-list lookup for that format finds the decoder added above.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(aac).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createAudioFormat(aac, 44100, 1)).build()
            ).build()
        )
        downloadFirstResult("winter ledger")
        val mp3 = musicFile("Marek Ostrow - Winter Ledger.mp3")
        // The only wait in this file given an explicit value, 30_000, for the conversion to
        // finish.
        TestHost.waitUntil(30_000) { mp3.exists() }
        val head = mp3.readBytes()
        // Checks for the MPEG audio frame sync at the start of the file: all eight bits of the
        // first byte and the top three bits of the second must be set.
        assertEquals(0xFF, head[0].toInt() and 0xFF)
        assertEquals(0xE0, head[1].toInt() and 0xE0)
    }

    @Test
    fun aSongTheServerCannotGiveFailsWithAToast() {
        // Both paths are made to fail on the server. The toast then gives the extract failure, and
        // nothing is recorded as downloaded.
        server.failing += listOf("/youtubei/v1/player", "/piped/streams")
        downloadFirstResult("slow engines")
        TestHost.waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Download failed: Audio extract failed") == true }
        assertTrue(MusicDataManager.getRecentDownloads().isEmpty())
    }
}
