/*
 * Connects TeraSpecialDsp to a Media3 audio pipeline. configure accepts only mono or stereo 16-bit
 * or float PCM, returns the same format, and builds a fresh DSP for its sample rate. set publishes
 * a clamped settings snapshot. queueInput converts each frame to floats, runs it through the DSP,
 * and writes one output buffer per input buffer. getOutput hands that buffer over once and keeps
 * it for reuse. flush clears the DSP history, while reset also forgets the format, so isActive
 * stays false until the next configure.
 */
package com.talvavel.breakmonster

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

/** Audio processor applying the special effect types through [TeraSpecialDsp]. */
class TeraSpecialFxAudioProcessor : AudioProcessor {
    private data class Settings(val type: Int, val amount: Float, val division: Int, val bpm: Int, val pitch: Int)

    /**
     * Volatile so that a snapshot written by set is seen by the audio thread; queueInput reads it
     * once, so a whole buffer is processed with one set of values.
     */
    @Volatile
    private var settings = Settings(-1, 0.5f, 1, 0, 0)
    private var format = AudioProcessor.AudioFormat.NOT_SET
    private var processor: TeraSpecialDsp? = null
    private var output: ByteBuffer = AudioProcessor.EMPTY_BUFFER
    private var spare: ByteBuffer = AudioProcessor.EMPTY_BUFFER
    private var ended = false

    fun set(type: Int, amount: Float, division: Int, bpm: Int, pitch: Int) {
        // Unsupported types become -1, which the DSP leaves unchanged apart from the pitch shift;
        // BPM outside 40..220 becomes 0, which turns off the beat-based effects.
        val stored = if (!handles(type)) -1 else type
        settings = Settings(
            stored,
            amount.coerceIn(0f, 1f),
            division.coerceIn(0, 2),
            bpm.takeIf { it in 40..220 } ?: 0,
            pitch.coerceIn(-12, 12),
        )
    }

    @Throws(AudioProcessor.UnhandledAudioFormatException::class)
    override fun configure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (inputAudioFormat.channelCount !in 1..2 || inputAudioFormat.encoding !in listOf(C.ENCODING_PCM_16BIT, C.ENCODING_PCM_FLOAT)) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        format = inputAudioFormat
        processor = TeraSpecialDsp(inputAudioFormat.sampleRate, inputAudioFormat.channelCount)
        return inputAudioFormat
    }

    override fun isActive(): Boolean = format != AudioProcessor.AudioFormat.NOT_SET

    override fun queueInput(inputBuffer: ByteBuffer) {
        val ch = format.channelCount
        val isFloat = format.encoding == C.ENCODING_PCM_FLOAT
        val frame = ch * if (isFloat) 4 else 2
        // Drops any trailing partial frame, e.g. 1023 bytes of stereo 16-bit audio (4-byte frames)
        // gives 1020.
        val length = (inputBuffer.remaining() / frame) * frame
        val input = inputBuffer.slice().order(ByteOrder.LITTLE_ENDIAN)
        // The previously returned buffer is reused only when it has been fully drained and is
        // large enough; otherwise a new direct buffer is allocated.
        val result = if (spare !== AudioProcessor.EMPTY_BUFFER && !spare.hasRemaining() && spare.capacity() >= length) {
            spare.clear(); spare.limit(length); spare.order(ByteOrder.LITTLE_ENDIAN)
        } else ByteBuffer.allocateDirect(length).order(ByteOrder.LITTLE_ENDIAN)
        val s = settings
        val dsp = processor ?: return
        var offset = 0
        while (offset < length) {
            val l = if (isFloat) input.float else input.short / 32768f
            // Mono input feeds both DSP inputs, and only the left output is written back.
            val r = if (ch == 2) if (isFloat) input.float else input.short / 32768f else l
            dsp.process(l, r, s.type, s.amount, s.division, s.bpm, s.pitch)
            if (isFloat) {
                result.putFloat(dsp.left)
                if (ch == 2) result.putFloat(dsp.right)
            } else {
                // 16-bit samples are read as value/32768 and written back as value*32767, rounded.
                result.putShort((dsp.left.coerceIn(-1f, 1f) * 32767f).roundToInt().toShort())
                if (ch == 2) result.putShort((dsp.right.coerceIn(-1f, 1f) * 32767f).roundToInt().toShort())
            }
            offset += frame
        }
        result.flip()
        output = result
        inputBuffer.position(inputBuffer.limit())
    }

    /**
     * The returned buffer becomes the spare candidate for the next queueInput.
     */
    override fun getOutput(): ByteBuffer = output.also { output = AudioProcessor.EMPTY_BUFFER; if (it !== AudioProcessor.EMPTY_BUFFER) spare = it }
    override fun queueEndOfStream() { ended = true }
    /**
     * Ended only after end of stream is queued and the last output has been taken.
     */
    override fun isEnded(): Boolean = ended && output === AudioProcessor.EMPTY_BUFFER
    override fun flush() { output = AudioProcessor.EMPTY_BUFFER; spare = AudioProcessor.EMPTY_BUFFER; ended = false; processor?.reset() }
    override fun reset() { flush(); processor = null; format = AudioProcessor.AudioFormat.NOT_SET }

    companion object {
        const val REVERB = 12
        const val T_REX = 13
        const val ALIEN = 14
        const val GHOST = 15
        const val STUTTER = 16
        const val VOCODER = 17
        const val MEGAPHONE = 18
        fun handles(type: Int) = type == 6 || type in REVERB..MEGAPHONE
    }
}
