/*
 * Converts a generated two-tone signal with Mp3Converter and then walks the resulting MP3 frame by
 * frame. setUp registers an AAC decoder with Robolectric's codec shadows that counts the buffers
 * it handles. Each test feeds MediaExtractor a track registered under the file's path. The second
 * test checks that a file without an audio track is refused.
 */
package com.velmetro.music.utils

import android.media.MediaFormat
import de.sciss.jump3r.mp3.CBRNewIterationLoop
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class Mp3ConverterTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val aac = MediaFormat.MIMETYPE_AUDIO_AAC
    /**
     * The decoder callback increments this, so a nonzero value proves the converter went through
     * the registered codec.
     */
    private var decodedBuffers = 0

    @Before
    fun setUp() {
        // What a device gives: an AAC decoder. Here the track's "encoded" samples already are
        // 16-bit PCM, which the stand-in decoder passes through. Robolectric looks a decoder made by
        // createDecoderByType up by its type, so the type is also its name in the codec list.
        ShadowMediaCodec.addDecoder(aac, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output ->
            decodedBuffers++
            output.put(input)
        })
        // The capabilities advertise 44.1 kHz stereo AAC, the same format that the test's track
        // declares.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(aac).setIsEncoder(false).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createAudioFormat(aac, 44100, 2)).build()
            ).build()
        )
    }

    @Test
    fun convertsM4aToCbrMp3() {
        val m4a = tmp.newFile("song.m4a")
        // Two seconds of stereo 16-bit audio is 88200 frames times 4 bytes, or 352800 bytes.
        val pcm = sinePcm(seconds = 2, sampleRate = 44100)
        m4a.writeBytes(pcm)
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(m4a.absolutePath), MediaFormat.createAudioFormat(aac, 44100, 2), pcm
        )
        val mp3 = File(tmp.root, "song.mp3")

        assertTrue(Mp3Converter.convertToMp3(m4a, mp3, 128))
        assertTrue("the registered decoder ran", decodedBuffers > 0)

        // Every frame is MPEG-1 Layer III at 44.1 kHz and 128 kbps (CBR), back to back to the end.
        val bytes = mp3.readBytes()
        // An ID3v2 tag, if present, has a 10-byte header whose bytes 6 to 9 hold the tag size, so
        // the frames start after both.
        var pos = if (bytes.copyOf(3).contentEquals("ID3".toByteArray())) 10 + syncSafe(bytes, 6) else 0
        var frames = 0
        while (pos < bytes.size) {
            val h = ByteBuffer.wrap(bytes, pos, 4).int
            assertEquals("frame sync (11 bits set) at $pos", 0x7FF, h ushr 21)
            assertEquals("MPEG-1 Layer III", 0b1101, (h ushr 17) and 0xF)
            val kbps = MPEG1_L3_KBPS[(h ushr 12) and 0xF]
            assertEquals("bitrate of frame $frames", 128, kbps)
            assertEquals("44.1 kHz", 0, (h ushr 10) and 3)
            // Frame length is 144000 times kbps divided by the sample rate, plus the padding bit.
            // For example, 144000 × 128 / 44100 is 417 in integer division, so each frame is 417
            // or 418 bytes.
            pos += 144_000 * kbps / 44100 + ((h ushr 9) and 1)
            frames++
        }
        // Equality means the last frame ends exactly at the end of the file, with no truncated
        // frame and no trailing bytes.
        assertEquals(bytes.size, pos)
        // 2 s are about 77 frames of 1152 samples.
        assertTrue("frames: $frames", frames in 76..80)

        // The encoder's CBR loop is the project's class, not the library jar's.
        val loop = CBRNewIterationLoop::class.java.classLoader!!
            .getResource("de/sciss/jump3r/mp3/CBRNewIterationLoop.class")!!.toString()
        // The resource URL names the jar when the class is loaded from it, so a jar path here
        // would mean the library's own copy was used.
        assertFalse(loop, loop.contains("jump3r-1.0.5.jar"))
    }

    @Test
    fun failsOnFileThatIsNotAudio() {
        val text = tmp.newFile("notes.m4a").apply { writeText("this is not audio") }
        assertFalse(Mp3Converter.convertToMp3(text, File(tmp.root, "a.mp3"), 128))

        val video = tmp.newFile("clip.m4a").apply { writeBytes(ByteArray(4096)) }
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(video.absolutePath), MediaFormat.createVideoFormat("video/avc", 320, 240), ByteArray(4096)
        )
        val out = File(tmp.root, "b.mp3")
        assertFalse(Mp3Converter.convertToMp3(video, out, 128))
        assertFalse(out.exists() && out.length() > 0)
    }

    /**
     * Builds interleaved 16-bit little-endian stereo, with 440 Hz on the left and 660 Hz on the
     * right at amplitude 10000, well inside the short range.
     */
    private fun sinePcm(seconds: Int, sampleRate: Int): ByteArray {
        val frames = seconds * sampleRate
        val buf = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until frames) {
            val t = i.toDouble() / sampleRate
            buf.putShort((10000 * sin(2 * PI * 440 * t)).toInt().toShort())
            buf.putShort((10000 * sin(2 * PI * 660 * t)).toInt().toShort())
        }
        return buf.array()
    }

    /**
     * Each of the four size bytes carries 7 bits, so 00 00 02 01 gives 2 × 128 + 1 = 257.
     */
    private fun syncSafe(b: ByteArray, at: Int): Int =
        (0 until 4).fold(0) { acc, i -> (acc shl 7) or (b[at + i].toInt() and 0x7F) }

    private companion object {
        /**
         * The MPEG-1 Layer III bitrate table in kbps, indexed by the header's four bitrate bits;
         * index 9 is 128.
         */
        val MPEG1_L3_KBPS = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0)
    }
}
