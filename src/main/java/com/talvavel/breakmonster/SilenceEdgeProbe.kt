/*
 * Finds where audible sound begins near the start of a clip and where it ends near the finish, by
 * decoding only the first and last seven-second windows of its first audio track. analyze sets up
 * one extractor and one decoder, then runs decodeWindow twice on that same codec: the head window
 * first, then the tail window after a flush. Each pass feeds PCM samples into a Measurements that
 * sums energy in 50 ms buckets, and scanning those buckets gives the onset and offset in
 * milliseconds. Exceptions, timeouts and unsupported sample encodings yield null rather than
 * partial edges.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.SystemClock
import java.nio.ByteOrder

/**
 * Measures outer silence from decoded audio at the start and end of a clip.
 * A bucket is audible when its mean square energy is at least 0.001; sound
 * starts or ends where two neighbouring buckets are audible.
 */
object SilenceEdgeProbe {
    /**
     * Seven seconds split into 50 ms buckets gives 140 buckets, which is under the cap of 150 in
     * Measurements.
     */
    private const val WINDOW_US = 7_000_000L
    private const val BUCKET_US = 50_000L
    /**
     * Bounds the loop iterations per window, and each iteration can block for up to 10 ms on input
     * and 10 ms on output.
     */
    private const val MAX_CODEC_STEPS = 8_000
    /**
     * startedAt is taken again in each decodeWindow call, so this limit applies to each window
     * separately.
     */
    private const val MAX_PROBE_WALL_MS = 15_000L

    fun analyze(context: Context, source: Uri): SilenceEdges? {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            // Request headers are built only for http and https sources; other schemes pass null.
            val headers = if (source.scheme.equals("http", true) ||
                source.scheme.equals("https", true)
            ) {
                mapOf(
                    "User-Agent" to
                        "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 " +
                            "Chrome/130.0 Mobile Safari/537.36",
                    "Referer" to "https://www.youtube.com/",
                )
            } else null
            extractor.setDataSource(context.applicationContext, source, headers)
            // Picks the first track whose MIME type starts with audio/ and returns null when there
            // is none.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("audio/") == true
            } ?: return null
            val format = extractor.getTrackFormat(track)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: return null
            if (!format.containsKey(MediaFormat.KEY_DURATION)) return null
            val durationUs = format.getLong(MediaFormat.KEY_DURATION)
            // At least 15 s keeps the two 7 s windows apart, and the upper bound keeps durationUs
            // / 1000 within Int for durationMs.
            if (durationUs < 15_000_000L || durationUs > Int.MAX_VALUE.toLong() * 1000L) {
                return null
            }

            extractor.selectTrack(track)
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(format, null, null, 0)
            codec.start()
            val head = Measurements(0, WINDOW_US)
            // For a 60 s clip the tail window spans 53_000_000 to 60_000_000 us.
            val tail = Measurements((durationUs - WINDOW_US).coerceAtLeast(0), durationUs)
            // The head must be decoded first; the tail pass passes reset so the codec is flushed
            // of state left over from the head.
            if (!decodeWindow(extractor, codec, head, 0, WINDOW_US, false)) return null
            if (!decodeWindow(extractor, codec, tail, tail.fromUs, durationUs, true)) {
                return null
            }
            val durationMs = (durationUs / 1000L).toInt()
            // Onset is clamped to 0..7000 ms, and when no two neighbouring buckets are audible it
            // falls back to 0.
            val onset = head.firstSoundMs()?.coerceIn(0, WINDOW_US.toInt() / 1000) ?: 0
            // Offset is kept between onset and the duration, and falls back to the full duration
            // when no sound is found.
            val offset = tail.lastSoundMs()
                ?.coerceIn(onset, durationMs) ?: durationMs
            return SilenceEdges(onset, offset, durationMs)
        } catch (e: Exception) {
            return null
        } finally {
            // Each cleanup step is wrapped separately so a failing stop still lets both releases
            // run; codec is null if creation failed.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { extractor.release() }
        }
    }

    private fun decodeWindow(
        extractor: MediaExtractor,
        codec: MediaCodec,
        measurements: Measurements,
        startUs: Long,
        stopUs: Long,
        reset: Boolean,
    ): Boolean {
        if (reset) codec.flush()
        // Seeking to the previous sync sample lets decoding start cleanly, and samples earlier
        // than startUs are dropped further down.
        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        val startedAt = SystemClock.elapsedRealtime()
        val codecInfo = MediaCodec.BufferInfo()
        var inputDone = false
        var outputDone = false
        var decodedAny = false
        var steps = 0
        // steps++ compares the old value, so at most 8000 iterations run.
        while (!outputDone && steps++ < MAX_CODEC_STEPS) {
            // outputDone is always false inside the loop, so stopping here on timeout or interrupt
            // reports failure.
            if (SystemClock.elapsedRealtime() - startedAt >= MAX_PROBE_WALL_MS ||
                Thread.currentThread().isInterrupted
            ) return decodedAny && outputDone
            if (!inputDone) {
                val inIndex = codec.dequeueInputBuffer(10_000)
                if (inIndex >= 0) {
                    val input = codec.getInputBuffer(inIndex) ?: return false
                    input.clear()
                    val sampleTime = extractor.sampleTime
                    // Input keeps flowing until 200 ms past stopUs before end of stream is queued;
                    // a negative sampleTime means the extractor has no samples left.
                    if (sampleTime < 0 || sampleTime >= stopUs + 200_000L) {
                        inputDone = true
                        codec.queueInputBuffer(
                            inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM
                        )
                    } else {
                        val size = extractor.readSampleData(input, 0)
                        if (size < 0) {
                            inputDone = true
                            codec.queueInputBuffer(
                                inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            )
                        } else {
                            codec.queueInputBuffer(inIndex, 0, size, sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
            }
            // Format changes are ignored here because the output format is read again from the
            // codec for every filled buffer.
            when (val outIndex = codec.dequeueOutputBuffer(codecInfo, 10_000)) {
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED,
                MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                else -> if (outIndex >= 0) {
                    if (codecInfo.size > 0) {
                        val output = codec.getOutputBuffer(outIndex)
                        if (output != null) {
                            val outputFormat = codec.outputFormat
                            val sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            val channels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            // A missing encoding key is treated as 16-bit; any encoding other than
                            // 16-bit or float fails the whole probe.
                            val encoding = if (outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                                outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                            } else {
                                AudioFormat.ENCODING_PCM_16BIT
                            }
                            val width = when (encoding) {
                                AudioFormat.ENCODING_PCM_16BIT -> 2
                                AudioFormat.ENCODING_PCM_FLOAT -> 4
                                else -> return false
                            }
                            // The duplicate has its own position and limit, so the codec's buffer
                            // state is left untouched.
                            val data = output.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                            data.position(codecInfo.offset)
                            data.limit(codecInfo.offset + codecInfo.size)
                            // For example, 4096 bytes of 16-bit stereo is 4096 / (2 * 2) = 1024
                            // frames.
                            val frames = codecInfo.size / (channels * width)
                            // Only every 16th frame is measured; at 48 kHz that is 150 frames per
                            // channel in each 50 ms bucket.
                            for (frame in 0 until frames step 16) {
                                // Frame 480 at 48 kHz adds 480 * 1_000_000 / 48000 = 10_000 us to
                                // the buffer's presentation time.
                                val timeUs = codecInfo.presentationTimeUs +
                                    frame.toLong() * 1_000_000L / sampleRate
                                if (timeUs !in startUs until stopUs) continue
                                for (channel in 0 until channels) {
                                    val index = codecInfo.offset +
                                        (frame * channels + channel) * width
                                    val sample = when (width) {
                                        // Dividing by 32768 maps 16-bit samples into the range -1
                                        // up to just under 1.
                                        2 -> data.getShort(index) / 32768f
                                        else -> data.getFloat(index)
                                    }
                                    measurements.sample(timeUs, sample)
                                    decodedAny = true
                                }
                            }
                        }
                    }
                    // The end-of-stream flag is read from codecInfo before the buffer is released,
                    // and it ends the loop.
                    outputDone = codecInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    codec.releaseOutputBuffer(outIndex, false)
                }
            }
        }
        return decodedAny && outputDone
    }

    private class Measurements(val fromUs: Long, val toUs: Long) {
        /**
         * Rounds the window up to whole buckets and clamps the count to 1..150, so a 7 s window
         * gets 140 buckets.
         */
        private val size = (((toUs - fromUs) + BUCKET_US - 1) / BUCKET_US)
            .toInt().coerceIn(1, 150)
        private val energy = DoubleArray(size)
        private val count = IntArray(size)

        fun sample(timeUs: Long, value: Float) {
            if (timeUs !in fromUs until toUs) return
            val index = ((timeUs - fromUs) / BUCKET_US).toInt()
            if (index !in 0 until size) return
            // Clamping float samples to ±1 keeps each squared term at most 1.
            val v = value.toDouble().coerceIn(-1.0, 1.0)
            energy[index] += v * v
            count[index]++
        }

        fun firstSoundMs(): Int? {
            for (i in 0 until size - 1) {
                if (audible(i) && audible(i + 1)) {
                    // Returns the start of the earlier bucket in the pair; i = 4 in the head
                    // window gives 200 ms.
                    return ((fromUs + i * BUCKET_US) / 1000L).toInt()
                }
            }
            return null
        }

        fun lastSoundMs(): Int? {
            for (i in size - 1 downTo 1) {
                if (audible(i) && audible(i - 1)) {
                    // Returns the end of bucket i; in a tail window starting at 53 s, i = 139
                    // gives 60000 ms.
                    return ((fromUs + (i + 1) * BUCKET_US) / 1000L).toInt()
                }
            }
            return null
        }

        private fun audible(index: Int): Boolean {
            // Buckets that received no samples count as silent.
            if (count[index] == 0) return false
            // A mean square of 0.001 matches an RMS level of about 0.0316 of full scale.
            return energy[index] / count[index] >= 0.001
        }
    }
}
