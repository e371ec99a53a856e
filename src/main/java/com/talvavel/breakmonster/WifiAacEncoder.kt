/*
 * Encodes live 16-bit stereo PCM into AAC-LC on a dedicated thread. Callers push chunks through
 * offer, which copies them into a bounded queue and updates the hub's peak level. The encoder
 * thread feeds each chunk to a MediaCodec and stamps it with a time derived from the running frame
 * count. drain then hands each finished frame to the hub and to onFrame. awaitReady blocks until
 * the codec has started or failed, and close stops the thread, which then stops and releases the
 * codec.
 */
package com.talvavel.breakmonster

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

class WifiAacEncoder(
    private val rate: Int,
    private val hub: WifiHlsHub?,
    private val onFrame: (ByteArray) -> Unit = {},
    private val onError: (String) -> Unit
) : AutoCloseable {
    // Holds at most 20 pending PCM chunks; a full queue is treated as fatal in offer rather than
    // blocking the capture caller.
    private val queue = ArrayBlockingQueue<ByteArray>(20)
    // Released either after codec.start or in the finally block, so awaitReady never waits out the
    // full timeout when startup throws.
    private val initialized = CountDownLatch(1)
    @Volatile private var closed = false
    @Volatile private var codecStarted = false
    @Volatile private var startupError: String? = null
    @Volatile var information = "AAC encoder starting"
        private set
    // Long.MIN_VALUE means no frame has been emitted yet, which the monotonic timestamp check in
    // drain relies on.
    @Volatile var lastPresentationTimeUs = Long.MIN_VALUE
        private set
    val inputFrames = AtomicLong()
    val outputFrames = AtomicLong()
    private val thread = Thread({
        var codec: MediaCodec? = null
        try {
            android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_DEFAULT
            )
            val format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                rate,
                2
            ).apply {
                setInteger(
                    MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC
                )
                setInteger(MediaFormat.KEY_BIT_RATE, 256_000)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
            }
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            codecStarted = true
            initialized.countDown()
            val info = MediaCodec.BufferInfo()
            // Running count of stereo frames queued so far; timestamps come from this count rather
            // than the clock, so they stay evenly spaced.
            var sampleIndex = 0L
            while (!closed) {
                val pcm = queue.poll(20, TimeUnit.MILLISECONDS)
                var offset = 0
                // One chunk can span several codec input buffers, so it is fed in slices until it
                // is consumed or the encoder closes.
                while (pcm != null && offset < pcm.size && !closed) {
                    // Emptying pending output first keeps it from holding up the codec while it
                    // waits for input room.
                    drain(codec, info)
                    val inputIndex = codec.dequeueInputBuffer(10_000)
                    if (inputIndex >= 0) {
                        val input = checkNotNull(codec.getInputBuffer(inputIndex))
                        input.clear()
                        // Rounded down to whole 4-byte frames; for example, 7682 bytes of room
                        // gives 7680 bytes, or 1920 frames, which advances the next timestamp by
                        // 40000 µs at 48 kHz.
                        val length = minOf(
                            input.remaining(),
                            pcm.size - offset
                        ) / 4 * 4
                        check(length > 0) { "AAC input buffer is too small" }
                        input.put(pcm, offset, length)
                        codec.queueInputBuffer(
                            inputIndex,
                            0,
                            length,
                            sampleIndex * 1_000_000L / rate,
                            0
                        )
                        sampleIndex += length / 4
                        inputFrames.addAndGet((length / 4).toLong())
                        offset += length
                    }
                }
                // Also runs after an empty poll, so encoded frames keep flowing while input
                // pauses.
                drain(codec, info)
            }
        } catch (exception: Exception) {
            val message = exception.message ?: "AAC encoder failed"
            startupError = message
            // A failure caused by close, such as the interrupt waking poll, is not reported.
            if (!closed) onError(message)
        } finally {
            initialized.countDown()
            // Each call is wrapped separately, so a failing stop still lets release run.
            codec?.runCatching { stop() }
            codec?.runCatching { release() }
        }
    }, "TERAPHON-AAC-master")

    fun awaitReady() {
        check(initialized.await(10, TimeUnit.SECONDS)) {
            "AAC initialization did not complete"
        }
        // The latch also opens on failure, so readiness is confirmed from codecStarted and
        // startupError.
        check(codecStarted && !closed && startupError == null) {
            startupError ?: "AAC encoder closed before capture start"
        }
    }

    private fun drain(codec: MediaCodec, info: MediaCodec.BufferInfo) {
        while (!closed) {
            // A zero timeout makes this non-blocking; the loop returns at the first negative
            // index, such as try-again-later.
            val index = codec.dequeueOutputBuffer(info, 0)
            when {
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val format = codec.outputFormat
                    val actualRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    check(actualRate == rate && channels == 2) {
                        "AAC encoder changed format: $actualRate Hz / $channels channels"
                    }
                    val codecConfig = format.getByteBuffer("csd-0")
                        ?.duplicate()
                        ?: error("AAC codec configuration missing")
                    check(codecConfig.remaining() >= 2) {
                        "AAC codec configuration truncated"
                    }
                    // Reads the first two csd-0 bytes as a big-endian value; at 48 kHz the
                    // expected value is 4096 or 384 or 16, giving 4496, and any other rate is
                    // checked against index 4.
                    val config =
                        ((codecConfig.get().toInt() and 0xff) shl 8) or
                        (codecConfig.get().toInt() and 0xff)
                    // AudioSpecificConfig: AAC-LC, sample rate index, stereo
                    val expected =
                        (2 shl 11) or
                        ((if (rate == 48_000) 3 else 4) shl 7) or
                        (2 shl 3)
                    check(config == expected) {
                        "Unsupported AAC codec configuration: $config"
                    }
                    information = "${codec.name} · $actualRate Hz / $channels ch"
                }
                index < 0 -> return
                else -> try {
                    // Codec-config and empty buffers carry no audio frame, so they are skipped but
                    // still released below.
                    if (
                        info.size > 0 &&
                        info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0
                    ) {
                        // Reads from a duplicate so the codec's own buffer position and limit stay
                        // untouched.
                        val output =
                            checkNotNull(codec.getOutputBuffer(index))
                                .duplicate()
                                .apply {
                                    position(info.offset)
                                    limit(info.offset + info.size)
                                }
                        val bytes = ByteArray(info.size)
                        output.get(bytes)
                        check(
                            lastPresentationTimeUs == Long.MIN_VALUE ||
                                info.presentationTimeUs >= lastPresentationTimeUs
                        ) {
                            "AAC timestamps went backwards"
                        }
                        lastPresentationTimeUs = info.presentationTimeUs
                        outputFrames.incrementAndGet()
                        hub?.frame(bytes, info.presentationTimeUs)
                        onFrame(bytes)
                    }
                } finally {
                    // Runs even when a check throws, so the buffer always goes back to the codec.
                    codec.releaseOutputBuffer(index, false)
                }
            }
        }
    }

    fun offer(bytes: ByteArray, size: Int) {
        if (closed) return
        require(size in 0..bytes.size && size % 4 == 0)
        // Takes the peak magnitude over little-endian signed 16-bit samples; for example, bytes
        // 0x00, 0x80 give -32768, so the peak becomes 32768.
        hub?.peak = (0 until size).step(2)
            .fold(0) { peak, index ->
                maxOf(
                    peak,
                    abs(
                        (bytes[index].toInt() and 0xff or
                            (bytes[index + 1].toInt() shl 8)).toShort().toInt()
                    )
                )
            }
        // Copied so later writes to the caller's array cannot alter queued audio.
        val copy = bytes.copyOf(size)
        // A full queue means the encoder has fallen 20 chunks behind, so capture is shut down
        // instead of dropping audio silently.
        if (!queue.offer(copy)) {
            closed = true
            onError("AAC encoder could not keep up with live audio")
        }
    }

    override fun close() {
        closed = true
        // The interrupt wakes the encoder thread out of poll, and join waits at most one second
        // for it to release the codec.
        thread.interrupt()
        thread.runCatching { join(1_000) }
        queue.clear()
    }

    // Placed after every property, so the thread never sees uninitialized fields.
    init { thread.start() }
}
