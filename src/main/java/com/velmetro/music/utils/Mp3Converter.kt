/*
 * Decodes the first audio track with the platform decoder and passes each chunk of PCM to a jump3r
 * Lame encoder, which writes MP3 frames straight to the output stream. convertToMp3 runs the loop:
 * it feeds compressed samples in, drains PCM out, tracks the decoder's reported sample rate and
 * channel count, and creates the encoder on the first non-empty PCM chunk. Any failure, including
 * errors thrown by the encoder, gives false instead of an exception.
 */
package com.velmetro.music.utils

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import de.sciss.jump3r.mp3.BitStream
import de.sciss.jump3r.mp3.GainAnalysis
import de.sciss.jump3r.mp3.ID3Tag
import de.sciss.jump3r.mp3.Lame
import de.sciss.jump3r.mp3.LameGlobalFlags
import de.sciss.jump3r.mp3.Parse
import de.sciss.jump3r.mp3.Presets
import de.sciss.jump3r.mp3.Quantize
import de.sciss.jump3r.mp3.QuantizePVT
import de.sciss.jump3r.mp3.Reservoir
import de.sciss.jump3r.mp3.Takehiro
import de.sciss.jump3r.mp3.VBRTag
import de.sciss.jump3r.mp3.VbrMode
import de.sciss.jump3r.mp3.Version
import de.sciss.jump3r.mpg.Common
import de.sciss.jump3r.mpg.Interface
import de.sciss.jump3r.mpg.MPGLib
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Converts a downloaded audio file (m4a) to a constant-bitrate MP3.
 *
 * The platform decodes (MediaExtractor + MediaCodec give 16-bit PCM) and jump3r's Lame encodes.
 * jump3r's own lowlevel.LameEncoder is not used because it needs javax.sound, which Android lacks.
 */
object Mp3Converter {

    private const val TAG = "Mp3Converter"

    /**
     * Wait in microseconds (10 ms) for each input or output buffer; a timeout gives a negative
     * index and the loop tries again.
     */
    private const val TIMEOUT_US = 10_000L

    // LAME's default quality (0 best and slowest, 9 worst and fastest).
    private const val LAME_QUALITY = 5

    /**
     * Returns true only when decoding reached end of stream and the output is non-empty;
     * bitrateKbps is in kilobits, e.g. 192.
     */
    fun convertToMp3(input: File, output: File, bitrateKbps: Int): Boolean {
        var extractor: MediaExtractor? = null
        var decoder: MediaCodec? = null
        var encoder: LameMp3Encoder? = null
        try {
            extractor = MediaExtractor()
            extractor.setDataSource(input.absolutePath)

            val trackIndex = (0 until extractor.trackCount).firstOrNull { i ->
                extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            }
            if (trackIndex == null) {
                Log.e(TAG, "No audio track in ${input.name}")
                return false
            }
            extractor.selectTrack(trackIndex)
            val format = extractor.getTrackFormat(trackIndex)
            val mime = format.getString(MediaFormat.KEY_MIME)!!

            // The track's values hold until the decoder reports its output format.
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

            decoder = MediaCodec.createDecoderByType(mime)
            decoder.configure(format, null, null, 0)
            decoder.start()

            Log.d(TAG, "Converting ${input.name} ($mime, $sampleRate Hz, $channels ch) to MP3 at $bitrateKbps kbps")

            // use closes the stream on every exit from the block, including the early returns
            // inside it; opening the stream creates or truncates output.
            BufferedOutputStream(FileOutputStream(output), 64 * 1024).use { out ->
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                var outputDone = false

                // Each pass offers at most one input buffer and takes at most one output buffer,
                // until an output buffer carries the end-of-stream flag.
                while (!outputDone) {
                    if (!inputDone) {
                        val inIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
                        if (inIndex >= 0) {
                            val inBuf = decoder.getInputBuffer(inIndex)!!
                            val size = extractor.readSampleData(inBuf, 0)
                            // readSampleData returns -1 once the track is exhausted; an empty
                            // buffer flagged end of stream then tells the decoder no more input
                            // follows.
                            if (size < 0) {
                                decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                // Passes the sample's time along; advance must follow, or the same
                                // sample would be read again.
                                decoder.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }

                    val outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                    when {
                        outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val outFormat = decoder.outputFormat
                            sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            // Decoders give 16-bit PCM unless asked otherwise; anything else would
                            // be read as noise.
                            if (outFormat.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                                outFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT
                            ) {
                                Log.e(TAG, "Decoder output is not 16-bit PCM")
                                return false
                            }
                            Log.d(TAG, "Decoder output: $sampleRate Hz, $channels ch")
                        }
                        outIndex >= 0 -> {
                            // Buffers with no data, such as a bare end-of-stream buffer, are
                            // released without encoding.
                            if (info.size > 0) {
                                val pcm = decoder.getOutputBuffer(outIndex)!!
                                pcm.position(info.offset)
                                pcm.limit(info.offset + info.size)
                                // The encoder starts with the first PCM, when the output format
                                // is known.
                                val enc = encoder ?: LameMp3Encoder(sampleRate, channels, bitrateKbps).also { encoder = it }
                                enc.encode(pcm, out)
                            }
                            // Every output buffer must go back to the decoder, or it runs out of
                            // buffers and stalls.
                            decoder.releaseOutputBuffer(outIndex, false)
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                        }
                    }
                }

                val enc = encoder
                if (enc == null) {
                    Log.e(TAG, "Decoder produced no audio")
                    return false
                }
                // Writes the frames Lame still holds; without this the end of the audio would be
                // missing.
                enc.flush(out)
            }

            val ok = output.exists() && output.length() > 0
            if (ok) Log.d(TAG, "MP3 written: ${output.length()} bytes") else Log.e(TAG, "MP3 output is empty")
            return ok
        } catch (e: Exception) {
            Log.e(TAG, "MP3 conversion error: ${e.message}")
            return false
        } catch (e: AssertionError) {
            // The encoder's iteration loop throws this when a granule overruns its bit budget.
            Log.e(TAG, "MP3 encoder error: ${e.message}")
            // AssertionError is an Error, not an Exception, so the catch above does not take it.
            return false
        } finally {
            // Each release has its own try, so one failing step does not skip the others; the null
            // checks cover failures before a part was created.
            try { encoder?.close() } catch (_: Exception) {}
            try { decoder?.stop() } catch (_: Exception) {}
            try { decoder?.release() } catch (_: Exception) {}
            try { extractor?.release() } catch (_: Exception) {}
        }
    }

    /**
     * jump3r's Lame set up for CBR, wired the way the library's own LameEncoder wires it.
     * Takes interleaved 16-bit PCM; more than two channels are cut to the first two.
     */
    private class LameMp3Encoder(sampleRate: Int, private val inChannels: Int, bitrateKbps: Int) {

        private val lame = Lame()
        private val flags: LameGlobalFlags
        /**
         * Mono stays mono and anything with two or more channels becomes stereo, e.g. 6 channels
         * give 2.
         */
        private val outChannels = inChannels.coerceIn(1, 2)
        private var left = IntArray(0)
        private var right = IntArray(0)
        private var mp3Buf = ByteArray(0)

        init {
            val ga = GainAnalysis()
            val bs = BitStream()
            val presets = Presets()
            val qupvt = QuantizePVT()
            val qu = Quantize()
            val vbrTag = VBRTag()
            val ver = Version()
            val id3 = ID3Tag()
            val rv = Reservoir()
            val tak = Takehiro()
            val parse = Parse()
            val mpg = MPGLib()
            val intf = Interface()
            val common = Common()

            // Gives each jump3r part references to the others it calls; Parse, MPGLib and
            // Interface are created only for this wiring.
            lame.setModules(ga, bs, presets, qupvt, qu, vbrTag, ver, id3, mpg)
            bs.setModules(ga, mpg, ver, vbrTag)
            id3.setModules(bs, ver)
            presets.setModules(lame)
            qu.setModules(bs, rv, qupvt, tak)
            qupvt.setModules(tak, rv, lame.enc.psy)
            rv.setModules(bs)
            tak.setModules(qupvt)
            vbrTag.setModules(lame, bs, ver)
            parse.setModules(ver, id3, presets)
            mpg.setModules(intf, common)
            intf.setModules(vbrTag, common)

            flags = lame.lame_init()
            flags.in_samplerate = sampleRate
            flags.num_channels = outChannels
            // VBR off is CBR: every frame at brate (LAME lowers it where the sample rate cannot
            // carry it, e.g. at most 160 kbps below 32 kHz).
            flags.VBR = VbrMode.vbr_off
            flags.brate = bitrateKbps
            flags.quality = LAME_QUALITY
            // No Xing/Info frame: it would need rewriting at the start of the file afterwards.
            flags.bWriteVbrTag = false
            id3.id3tag_init(flags)
            // id3tag_init prepares the tag state, and turning off automatic writing keeps ID3 tags
            // out of the output.
            flags.write_id3tag_automatic = false

            val rc = lame.lame_init_params(flags)
            // This throws while convertToMp3 constructs the encoder, and its catch turns the
            // exception into false.
            if (rc < 0) throw IllegalStateException("LAME rejected $sampleRate Hz, $inChannels ch, $bitrateKbps kbps ($rc)")
        }

        fun encode(pcm: ByteBuffer, out: OutputStream) {
            // Reads the decoder's PCM in native byte order; the short view covers only the bytes
            // between position and limit.
            val samples = pcm.order(ByteOrder.nativeOrder()).asShortBuffer()
            // Samples are interleaved, so frames is the sample count over the channel count, e.g.
            // 4096 stereo samples give 2048 frames.
            val frames = samples.remaining() / inChannels
            if (frames == 0) return
            // Buffers are replaced only when too small; e.g. 1152 frames give an MP3 buffer of
            // 1152 * 5 / 4 + 7200 = 8640 bytes.
            if (left.size < frames) {
                left = IntArray(frames)
                right = IntArray(frames)
                // LAME's worst case: 1.25 x samples + 7200 bytes.
                mp3Buf = ByteArray(frames * 5 / 4 + 7200)
            }
            // Lame takes 32-bit samples: the 16-bit value goes to the high half.
            for (i in 0 until frames) {
                val base = i * inChannels
                // E.g. the sample 1000 becomes 65,536,000 and -1 becomes -65,536; the sign carries
                // through the shift.
                left[i] = samples.get(base).toInt() shl 16
                // Mono fills right with the left values; otherwise the second sample of each frame
                // is right and any further channels are ignored.
                right[i] = if (outChannels == 2) samples.get(base + 1).toInt() shl 16 else left[i]
            }
            // Gives the number of MP3 bytes put into mp3Buf, which can be 0 while Lame gathers a
            // full frame; a negative value is an error.
            val n = lame.lame_encode_buffer_int(flags, left, right, frames, mp3Buf, 0, mp3Buf.size)
            if (n < 0) throw IllegalStateException("LAME encode error $n")
            out.write(mp3Buf, 0, n)
        }

        fun flush(out: OutputStream) {
            // The flush writes the last buffered frames (at most a few KB).
            val buf = ByteArray(maxOf(mp3Buf.size, 16 * 1024))
            val n = lame.lame_encode_flush(flags, buf, 0, buf.size)
            if (n < 0) throw IllegalStateException("LAME flush error $n")
            out.write(buf, 0, n)
        }

        fun close() {
            lame.lame_close(flags)
        }
    }
}
