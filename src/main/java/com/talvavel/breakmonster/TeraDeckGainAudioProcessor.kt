/*
 * Media3 audio processor that multiplies 16-bit or float PCM in one or two channels by a per-frame
 * gain, without changing the format. configure passes the sample rate to the gain. queueInput
 * scales whole frames into a reused direct buffer, and getOutput hands that buffer over once.
 * Input is refused until the previous output is drained.
 */
package com.talvavel.breakmonster

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.AudioProcessor.AudioFormat

import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.math.roundToInt

class TeraDeckGainAudioProcessor : AudioProcessor {
    private val gain = TeraDeckGain(48000)
    private var format = AudioFormat.NOT_SET
    private var ended = false
    private var output = AudioProcessor.EMPTY_BUFFER
    private var reusableBuffer = AudioProcessor.EMPTY_BUFFER

    fun setGain(value: Float) {
        gain.set(value)
    }

    @Throws(AudioProcessor.UnhandledAudioFormatException::class)
    override fun configure(inputAudioFormat: AudioFormat): AudioFormat {
        if (inputAudioFormat.channelCount !in 1..2 || inputAudioFormat.encoding !in listOf(C.ENCODING_PCM_16BIT, C.ENCODING_PCM_FLOAT)) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        this.format = inputAudioFormat
        gain.configure(inputAudioFormat.sampleRate)
        return inputAudioFormat
    }

    override fun isActive(): Boolean = format != AudioFormat.NOT_SET
    override fun queueInput(inputBuffer: ByteBuffer) {
        val encodedBytes = if (format.encoding == C.ENCODING_PCM_FLOAT) 4 else 2
        val frameBytes = format.channelCount * encodedBytes
        // Only whole frames are processed: stereo 16-bit frames are 4 bytes, so 10 remaining bytes
        // give 8 processed and leave 2 for the next call.
        val byteCount = inputBuffer.remaining() / frameBytes * frameBytes
        if (byteCount == 0) return
        // The output may be reusableBuffer itself, so writing before it is drained would overwrite
        // unread samples.
        check(!output.hasRemaining()) { "Unconsumed deck gain output" }
        val input = inputBuffer.slice().order(ByteOrder.LITTLE_ENDIAN)
        val result = if (reusableBuffer.capacity() >= byteCount) {
            reusableBuffer.also { it.clear(); it.limit(byteCount) }
        } else {
            ByteBuffer.allocateDirect(byteCount).order(ByteOrder.LITTLE_ENDIAN).also {
                reusableBuffer = it
            }
        }
        repeat(byteCount / frameBytes) {
            // One gain value per frame, applied to every channel.
            val current = gain.next()
            repeat(format.channelCount) {
                if (encodedBytes == 4) {
                    val sample = input.float
                    // NaN or infinite samples become silence.
                    result.putFloat(if (sample.isFinite()) sample * current else 0f)
                } else {
                    // Rounded and clamped: 30,000 at gain 1.5 gives 45,000, stored as 32,767.
                    val value = (input.short * current).roundToInt()
                    result.putShort(value.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
                }
            }
        }
        result.flip()
        output = result
        inputBuffer.position(inputBuffer.position() + byteCount)
    }

    override fun getOutput(): ByteBuffer {
        return output.also { output = AudioProcessor.EMPTY_BUFFER }
    }

    override fun queueEndOfStream() { ended = true }
    override fun isEnded(): Boolean = ended && !output.hasRemaining()
    override fun flush() {
        output = AudioProcessor.EMPTY_BUFFER
        ended = false
        gain.snap()
    }

    override fun reset() {
        flush()
        reusableBuffer = AudioProcessor.EMPTY_BUFFER
        format = AudioFormat.NOT_SET
    }
}
