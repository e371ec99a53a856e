/*
 * Scales every PCM frame by a per-track loudness gain and passes it through the deck peak guard,
 * as a Media3 AudioProcessor for mono or stereo 16-bit or float input. configure only records
 * pendingFormat. flush promotes it to format and builds fresh TeraTrackLoudness and
 * TeraDeckPeakGuard instances, and queueInput produces nothing while they are missing. Each
 * processed buffer is handed out once by getOutput and then kept for reuse. After
 * queueEndOfStream, the next getOutput call builds a tail from the guard's pending frames, and
 * isEnded stays false until that tail has been read.
 */
package com.talvavel.breakmonster

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

/**
 * Media3 PCM adapter for [TeraDeckPeakGuard] and [TeraTrackLoudness].
 * Mono or stereo PCM16 and PCM float input are supported.
 */
@OptIn(UnstableApi::class)
class TeraPeakGuardAudioProcessor : AudioProcessor {
    /**
     * format is the one in use; pendingFormat holds the last configure result until flush applies
     * it.
     */
    private var format = AudioFormat.NOT_SET
    private var pendingFormat = AudioFormat.NOT_SET
    private var core: TeraDeckPeakGuard? = null
    private var loudness: TeraTrackLoudness? = null
    /**
     * Holds the buffer that the next getOutput call returns.
     */
    private var output = AudioProcessor.EMPTY_BUFFER
    /**
     * Holds the last buffer handed out, which is reused once the consumer has read all of it.
     */
    private var reusable = AudioProcessor.EMPTY_BUFFER
    private var ended = false
    /**
     * Set on the first end-of-stream call and cleared when getOutput builds the tail.
     */
    private var endingPending = false

    override fun configure(inputAudioFormat: AudioFormat): AudioFormat {
        val supportedPcm = inputAudioFormat.encoding == C.ENCODING_PCM_16BIT ||
            inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT
        if (inputAudioFormat.channelCount !in 1..2 || !supportedPcm) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        // The new format takes effect at the next flush.
        pendingFormat = inputAudioFormat
        return inputAudioFormat
    }

    /**
     * Becomes active as soon as a supported format is configured, even before flush applies it.
     */
    override fun isActive() = pendingFormat != AudioFormat.NOT_SET

    override fun queueInput(inputBuffer: ByteBuffer) {
        val floatPcm = format.encoding == C.ENCODING_PCM_FLOAT
        val bytesPerSample = if (floatPcm) Float.SIZE_BYTES else Short.SIZE_BYTES
        val frameSize = bytesPerSample * format.channelCount
        // A trailing partial frame stays in inputBuffer. For example, stereo PCM16 has 4-byte
        // frames, so 10 bytes give 2 frames, 8 bytes consumed and 2 left.
        val frames = inputBuffer.remaining() / frameSize
        val consumed = frames * frameSize
        if (consumed == 0) return
        // slice reads from the current position without moving inputBuffer, whose position is
        // advanced at the end of this method.
        val input = inputBuffer.slice().order(ByteOrder.LITTLE_ENDIAN)
        val out = allocate(consumed)
        val deck = core ?: return
        val track = loudness ?: return

        repeat(frames) {
            // 16-bit samples are divided by 32768 to give [-1, 1), so -32768 becomes -1.0.
            val l = if (floatPcm) input.float else input.short / 32768f
            // Mono copies left into right, so both stages always see two channels; put writes back
            // only the left value for mono.
            val r = if (format.channelCount == 2) {
                if (floatPcm) input.float else input.short / 32768f
            } else {
                l
            }
            // NaN and infinite samples become 0 so they never enter the loudness or guard state.
            val sl = if (l.isFinite()) l else 0f
            val sr = if (r.isFinite()) r else 0f
            track.accept(sl, sr)
            // The gain is read after accept has seen this frame.
            val trackGain = track.gain
            val rawL = (sl * trackGain).toFloat()
            val rawR = (sr * trackGain).toFloat()
            deck.process(rawL, rawR)
            put(out, deck.outLeft, deck.outRight, format.channelCount, bytesPerSample)
        }
        out.flip()
        output = out
        inputBuffer.position(inputBuffer.position() + consumed)
    }

    /**
     * A buffer is reused only when it is large enough and fully read; otherwise a new direct
     * buffer is allocated.
     */
    private fun allocate(size: Int): ByteBuffer =
        if (reusable !== AudioProcessor.EMPTY_BUFFER &&
            reusable.capacity() >= size &&
            !reusable.hasRemaining()
        ) {
            reusable.clear()
            reusable.limit(size)
            reusable.order(ByteOrder.LITTLE_ENDIAN)
        } else {
            ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN)
        }

    private fun put(out: ByteBuffer, l: Float, r: Float, channels: Int, bytesPerSample: Int) {
        if (bytesPerSample == Float.SIZE_BYTES) {
            out.putFloat(l)
            if (channels == 2) out.putFloat(r)
        } else {
            // Floats are scaled by 32767 and rounded, so 0.5 becomes 16383.5 and then 16384.
            out.putShort((l * 32767f).roundToInt().toShort())
            if (channels == 2) out.putShort((r * 32767f).roundToInt().toShort())
        }
    }

    override fun getOutput(): ByteBuffer {
        val value = output
        output = AudioProcessor.EMPTY_BUFFER
        // The buffer being returned becomes the reuse candidate for the next allocate.
        if (value !== AudioProcessor.EMPTY_BUFFER) reusable = value
        if (endingPending && !output.hasRemaining()) {
            // The tail is built only when a guard exists; it is stored in output for the next
            // call, after the final processed buffer is returned here.
            val deck = core
            if (deck != null) {
                endingPending = false
                val bytesPerSample = if (format.encoding == C.ENCODING_PCM_FLOAT) {
                    Float.SIZE_BYTES
                } else {
                    Short.SIZE_BYTES
                }
                val channels = format.channelCount
                // Each drain call yields one frame in outLeft and outRight. For example, 10
                // pending stereo float frames fill 10 × 2 × 4 = 80 bytes.
                val tail = deck.pendingFrames
                if (tail > 0) {
                    val out = ByteBuffer.allocateDirect(
                        tail * channels * bytesPerSample
                    ).order(ByteOrder.LITTLE_ENDIAN)
                    repeat(tail) {
                        deck.drain()
                        put(out, deck.outLeft, deck.outRight, channels, bytesPerSample)
                    }
                    out.flip()
                    output = out
                }
            }
        }
        return value
    }

    override fun queueEndOfStream() {
        // The pipeline repeats this call on every pass; the tail is drained for the first only.
        if (!ended) endingPending = true
        ended = true
    }

    /**
     * Ending also waits for a pending tail and any unread output.
     */
    override fun isEnded() = ended && !endingPending && !output.hasRemaining()

    /**
     * Discards unread output and the reuse buffer, applies the pending format and replaces both
     * processing stages with new ones.
     */
    override fun flush() {
        output = AudioProcessor.EMPTY_BUFFER
        reusable = AudioProcessor.EMPTY_BUFFER
        ended = false
        endingPending = false
        format = pendingFormat
        if (format != AudioFormat.NOT_SET) {
            // Start again from fresh guard and loudness state.
            core = TeraDeckPeakGuard(format.sampleRate, format.channelCount)
            loudness = TeraTrackLoudness(format.sampleRate, format.channelCount)
        }
    }

    override fun reset() {
        flush()
        // After the flush, everything is cleared, so isActive is false until configure is called
        // again.
        format = AudioFormat.NOT_SET
        pendingFormat = AudioFormat.NOT_SET
        core = null
        loudness = null
    }
}
