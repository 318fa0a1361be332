/*
 * Each test starts a fresh StubServer, points the app at it and adds paths to server.failing so
 * that those requests fail. This exercises each fallback between the InnerTube, YouTube Music and
 * Piped sources. PipedApiHelper covers search, suggestions, recommendation filtering and related
 * streams. YouTubeStreamExtractor reads video ids and looks up audio streams, and it keeps a
 * preferred format and the last error as shared state.
 */
package com.velmetro.music.utils

import com.velmetro.music.model.SearchResult
import com.velmetro.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Search, recommendations and stream extraction against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class OnlineApiTest {

    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer().start()
        server.pointAppAtSelf()
        // The preferred format is shared state that the audio test changes to webm, so it is reset
        // before every test.
        YouTubeStreamExtractor.setPreferredFormat("m4a")
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun ids(results: List<SearchResult>) = results.map { YouTubeStreamExtractor.extractVideoId(it.videoUrl) }

    @Test
    fun searchSongs_eitherSourceWinsAndNothingFoundGivesEmpty() = runBlocking {
        val novaLane = listOf("Nova Lane - Midnight Rails", "Nova Lane - Paper Satellites", "Nova Lane - Glass Lanterns")

        // With Piped down, the InnerTube search answers, and the mixed-case query still matches.
        server.failing += "/piped"
        val viaInnerTube = PipedApiHelper.searchSongs("nova LANE")
        assertEquals(novaLane, viaInnerTube.map { it.title })
        assertEquals("https://www.youtube.com/watch?v=vmNovaLn001", viaInnerTube[0].videoUrl)

        server.failing.clear()
        // With the InnerTube search down, Piped answers with the same titles and a duration in
        // minutes and seconds.
        server.failing += "/youtubei/v1/search"
        val viaPiped = PipedApiHelper.searchSongs("nova lane")
        assertEquals(novaLane, viaPiped.map { it.title })
        assertEquals("1:02", viaPiped[0].duration)

        // When both sources fail, the result is an empty list rather than an exception; a query
        // that matches nothing also gives an empty list.
        server.failing += "/piped"
        assertTrue(PipedApiHelper.searchSongs("nova lane").isEmpty())
        server.failing.clear()
        assertTrue(PipedApiHelper.searchSongs("nova harbour").isEmpty())
    }

    @Test
    fun searchSuggestions_completeThePrefix() = runBlocking {
        // A capitalised prefix gives lower-case suggestions, with the bare artist name first.
        assertEquals(
            listOf("marek ostrow", "marek ostrow cold brass", "marek ostrow winter ledger", "marek ostrow slow engines"),
            PipedApiHelper.getSearchSuggestions("Marek")
        )
    }

    @Test
    fun filterRecommendations_dropsCurrentSameTitleAndRepeats() {
        fun result(id: String, title: String) =
            SearchResult(title, "Someone", "3:00", "", "https://www.youtube.com/watch?v=$id")
        // Cleaning lower-cases the title, collapses the double space and drops the bracketed
        // suffix.
        val current = PipedApiHelper.cleanTitleForSearch("Nova Lane - Midnight  Rails [Lyrics]")
        assertEquals("nova lane - midnight rails", current)

        // The first entry is the current video, the second cleans to the current title and the
        // fourth repeats an id already kept, so only Ember Coast and Marek Ostrow remain.
        val filtered = PipedApiHelper.filterRecommendations(
            listOf(
                result("vmNovaLn001", "Anything"),
                result("reupload001", "NOVA LANE - Midnight Rails (Official Video)"),
                result("vmEmbrCo001", "Ember Coast - Salt and Static"),
                result("vmEmbrCo001", "Ember Coast - Salt and Static (Live)"),
                result("vmMarekO001", "Marek Ostrow - Cold Brass")
            ),
            "vmNovaLn001",
            current
        )
        assertEquals(listOf("vmEmbrCo001", "vmMarekO001"), ids(filtered))
        // The artist is the text before " - ", and a title without that separator gives an empty
        // string.
        assertEquals("Nova Lane", PipedApiHelper.extractArtist("Nova Lane - Midnight Rails"))
        assertEquals("", PipedApiHelper.extractArtist("Midnight Rails"))
    }

    @Test
    fun extractVideoId_readsEachLinkFormOnly() {
        val id = "dQw4w9WgXcQ"
        assertEquals(id, YouTubeStreamExtractor.extractVideoId("https://www.youtube.com/watch?v=$id"))
        assertEquals(id, YouTubeStreamExtractor.extractVideoId("https://m.youtube.com/watch?feature=share&v=$id&t=42"))
        assertEquals(id, YouTubeStreamExtractor.extractVideoId("https://music.youtube.com/watch?v=$id"))
        assertEquals(id, YouTubeStreamExtractor.extractVideoId("https://youtu.be/$id?si=abc"))
        assertEquals(id, YouTubeStreamExtractor.extractVideoId("https://www.youtube.com/shorts/$id"))
        // Links on other hosts, and a v value that is not a full id, give null.
        assertNull(YouTubeStreamExtractor.extractVideoId("https://example.com/watch?v=$id"))
        assertNull(YouTubeStreamExtractor.extractVideoId("https://www.youtube.com/watch?v=short"))
    }

    @Test
    fun extractAudioUrl_picksPreferredFormatAndReportsFailures() = runBlocking {
        val m4a = YouTubeStreamExtractor.extractAudioUrl("vmEmbrCo002")!!
        assertEquals("m4a", m4a.extension)
        // The stream URL points at the server's audio path for the requested id.
        assertEquals("${server.baseUrl}/audio/vmEmbrCo002.m4a", m4a.url)
        assertEquals("Ember Coast - Northern Wires", m4a.title)
        assertTrue(m4a.contentLength > 0 && m4a.bitrate > 0)

        // With InnerTube's player down the Piped streams answer, in the newly preferred format.
        server.failing += "/youtubei/v1/player"
        YouTubeStreamExtractor.setPreferredFormat("webm")
        val webm = YouTubeStreamExtractor.extractAudioUrl("vmEmbrCo002")!!
        assertEquals("webm", webm.extension)
        assertEquals("${server.baseUrl}/audio/vmEmbrCo002.webm", webm.url)

        server.failing.clear()
        // An id the server does not know yields null, and lastError then carries the HTTP status.
        assertNull(YouTubeStreamExtractor.extractAudioUrl("vmUnknown00"))
        assertTrue(YouTubeStreamExtractor.lastError, YouTubeStreamExtractor.lastError.contains("HTTP 404"))
    }

    @Test
    fun relatedStreams_fallBackSourceBySource() = runBlocking {
        val title = "Nova Lane - Midnight Rails"
        val allOthers = listOf(
            "vmNovaLn002", "vmNovaLn003", "vmEmbrCo001", "vmEmbrCo002", "vmEmbrCo003", "vmMarekO001",
            "vmMarekO002", "vmMarekO003", "vmLumenD001", "vmLumenD002", "vmLumenD003"
        )

        // YouTube Music's radio names songs without the artist.
        val viaMusic = PipedApiHelper.getRelatedStreams("vmNovaLn001", title)
        assertEquals(allOthers, ids(viaMusic))
        assertEquals("Paper Satellites", viaMusic[0].title)

        // With the YouTube Music next call failing, the plain next endpoint answers with the same
        // ids but full "Artist - Title" names.
        server.failing += "/music/youtubei/v1/next"
        val viaNext = PipedApiHelper.getRelatedStreams("vmNovaLn001", title)
        assertEquals(allOthers, ids(viaNext))
        assertEquals("Nova Lane - Paper Satellites", viaNext[0].title)

        // With both next calls failing, only the other two Nova Lane tracks remain.
        server.failing += "/youtubei/v1/next"
        assertEquals(listOf("vmNovaLn002", "vmNovaLn003"), ids(PipedApiHelper.getRelatedStreams("vmNovaLn001", title)))

        // An artist the search does not know leaves the Piped related streams.
        assertEquals(allOthers, ids(PipedApiHelper.getRelatedStreams("vmNovaLn001", "Unheard Band - Midnight Rails")))

        // Failing Piped as well leaves no source, which gives an empty list.
        server.failing += "/piped"
        assertTrue(PipedApiHelper.getRelatedStreams("vmNovaLn001", "Unheard Band - Midnight Rails").isEmpty())
    }
}
