/*
 * Applies one selectable live effect (filters, band kill, tilt EQ, tempo-synced delay, flanger,
 * auto-pan, pump, beat gate or frequency shift) to interleaved 16-bit or float PCM, one frame at a
 * time. Another thread posts settings through set(), and queueInput takes one snapshot of them per
 * buffer. configure() must run first, because it sizes every per-channel filter array, the 63-slot
 * Hilbert rings and the shared delay line. Each processed buffer is handed out once by getOutput()
 * and then kept as a spare for reuse. Effect changes fade the wet level down, clear the effect
 * state, and then fade the new effect in.
 */
package com.talvavel.breakmonster

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Realtime Media3 audio processor for the performance FX. All delay/filter memory
 * is sized during configure(). The default type is OFF, which passes audio through.
 */
class LiveFxAudioProcessor : AudioProcessor {
    companion object {
        const val OFF = -1
        const val LPF = 0
        const val HPF = 1
        const val BAND_PASS = 2
        const val NOTCH = 3
        const val BAND_KILL = 4
        const val TILT_EQ = 5
        const val DELAY = 6
        const val FLANGER = 7
        const val AUTO_PAN = 8
        const val PUMP = 9
        const val BEAT_GATE = 10
        const val FREQUENCY_SHIFTER = 11

        fun needsTempo(type: Int) = type in DELAY..BEAT_GATE
    }

    /**
     * One immutable snapshot of the controls, so that a buffer never sees a type from one set()
     * call and an amount from another.
     */
    private data class Settings(val type: Int, val amount: Float, val division: Int, val bpm: Int)

    /**
     * Written by set() and read once at the start of each queueInput, so new settings take effect
     * at buffer boundaries.
     */
    private val control = AtomicReference(Settings(OFF, 0.5f, 1, 0))
    private var format = AudioProcessor.AudioFormat.NOT_SET
    private var channels = 0
    private var sampleRate = 0
    private var byteWidth = 0
    private var floatPcm = false
    private var endOfStream = false
    private var output = AudioProcessor.EMPTY_BUFFER
    private var spare = AudioProcessor.EMPTY_BUFFER

    private var currentType = OFF
    /**
     * Wet/dry mix from 0 to 1 for the effect now running; the output is dry + (processed - dry) *
     * wet.
     */
    private var wet = 0.0
    /**
     * Follows the requested amount in steps, moving 20% of the remaining gap every 64 frames, to
     * avoid zipper noise.
     */
    private var smoothedAmount = 0.5
    /**
     * LFO or gate position in the range [0, 1), wrapped once per period.
     */
    private var phase = 0.0

    /**
     * Per-channel state registers for the biquad filter, which runs in transposed direct form;
     * a1..b2 are its coefficients, already normalised by a0.
     */
    private var z1 = DoubleArray(0)
    private var z2 = DoubleArray(0)
    private var a1 = 0.0
    private var a2 = 0.0
    private var b0 = 1.0
    private var b1 = 0.0
    private var b2 = 0.0

    /**
     * Keeps the even offsets 0, 2, ..., 62, where n - 31 is odd, giving 32 taps; the taps at even
     * distance from the centre are zero, so they are skipped.
     */
    private val hilbertOffsets = (0..62)
        .filter { (it - 31) % 2 != 0 }
        .toIntArray()
    /**
     * An ideal Hilbert kernel 2/(pi*(n-31)) shaped by a Hamming window over 63 points; at n = 0
     * the window weight is 0.08.
     */
    private val hilbertTaps = DoubleArray(hilbertOffsets.size) { index ->
        val n = hilbertOffsets[index]
        val value = 2.0 / (PI * (n - 31)) *
            (0.54 - 0.46 * kotlin.math.cos(2.0 * PI * n / 62.0))
        value
    }
    /**
     * One 63-slot ring per channel, starting at channel*63, all sharing hilbertCursor.
     */
    private var hilbertHistory = DoubleArray(0)
    private var hilbertCursor = 0
    /**
     * A unit phasor (cos, sin) rotated each frame by the step pair to generate the shift
     * oscillator without calling trig per sample.
     */
    private var shiftCos = 1.0
    private var shiftSin = 0.0
    private var shiftStepCos = 1.0
    private var shiftStepSin = 0.0
    private var gateEnvelope = 1.0

    /**
     * Interleaved ring of delaySize frames. Every type writes to it each frame, so DELAY and
     * FLANGER start with recent audio already in it.
     */
    private var delay = FloatArray(0)
    private var delaySize = 0
    private var delayCursor = 0
    private var bass = DoubleArray(0)
    private var trebleLowpass = DoubleArray(0)
    private var tiltLowpass = DoubleArray(0)
    private var coefficientCounter = 0

    /**
     * Volatile so other threads can read progress; it only counts whole frames.
     */
    @Volatile var processedFrames: Long = 0L
        private set

    /**
     * Out-of-range values are clamped. A bpm outside 40..220 becomes 0, meaning no tempo; DELAY,
     * FLANGER, AUTO_PAN, PUMP and BEAT_GATE then output dry audio.
     */
    fun set(type: Int, amount: Float, division: Int, bpm: Int) {
        control.set(Settings(
            type.coerceIn(OFF, FREQUENCY_SHIFTER),
            amount.coerceIn(0f, 1f),
            division.coerceIn(0, 2),
            if (bpm in 40..220) bpm else 0,
        ))
    }

    /**
     * Rejects any encoding other than 16-bit or float PCM and returns the input format unchanged,
     * so there is no format conversion. Every buffer is reallocated for the new channel count and
     * rate, then cleared.
     */
    @Throws(AudioProcessor.UnhandledAudioFormatException::class)
    override fun configure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT &&
            inputAudioFormat.encoding != C.ENCODING_PCM_FLOAT
        ) throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        format = inputAudioFormat
        channels = inputAudioFormat.channelCount
        sampleRate = inputAudioFormat.sampleRate
        floatPcm = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT
        byteWidth = if (floatPcm) 4 else 2
        z1 = DoubleArray(channels)
        z2 = DoubleArray(channels)
        bass = DoubleArray(channels)
        trebleLowpass = DoubleArray(channels)
        tiltLowpass = DoubleArray(channels)
        hilbertHistory = DoubleArray(channels * 63)
        // Holds 2.1 s of frames, with at least 2048. At 48 kHz this is 100800 frames.
        delaySize = (sampleRate * 2.1).toInt().coerceAtLeast(2048)
        delay = FloatArray(delaySize * channels)
        clearAudioState()
        return inputAudioFormat
    }

    override fun isActive() = format != AudioProcessor.AudioFormat.NOT_SET

    override fun queueInput(inputBuffer: ByteBuffer) {
        if (channels <= 0 || sampleRate <= 0) return
        val frames = inputBuffer.remaining() / (channels * byteWidth)
        if (frames == 0) return
        val outBytes = frames * channels * byteWidth
        // slice() leaves the caller's position untouched while reading. The position is moved to
        // the limit at the end to mark the input consumed.
        val input = inputBuffer.slice().order(ByteOrder.LITTLE_ENDIAN)
        // The spare is reused only once the consumer has drained it and it is large enough;
        // otherwise a new direct buffer is allocated.
        val out = if (spare !== AudioProcessor.EMPTY_BUFFER && !spare.hasRemaining() && spare.capacity() >= outBytes) {
            spare.clear(); spare.limit(outBytes); spare.order(ByteOrder.LITTLE_ENDIAN)
        } else ByteBuffer.allocateDirect(outBytes).order(ByteOrder.LITTLE_ENDIAN)

        // Tempo values below come from this snapshot. At 48 kHz, blendStep = 1/1200, so a fade
        // takes 1200 frames.
        val settings = control.get()
        // 25ms crossfade when changing effects or returning to passthrough.
        val blendStep = 1.0 / (sampleRate * 0.025).coerceAtLeast(1.0)
        val bpm = if (settings.bpm in 40..220) settings.bpm else 0
        val beatMultiplier = when (settings.division) { 0 -> 2.0; 1 -> 1.0; else -> 0.5 }
        // The LFO period is one bar of 4 beats, scaled by division (0 doubles it, 2 halves it); at
        // 120 bpm with division 1 it is 2 s.
        val lfoPeriod = if (bpm > 0) 4.0 * beatMultiplier * 60.0 / bpm else 1.0
        // At 120 bpm with division 1 at 48 kHz, this gives 24000 frames. At 40 bpm with division 0
        // it would need 3 s, so it is capped at delaySize - 1.
        val delaySamples = if (bpm > 0) (60.0 / bpm * beatMultiplier * sampleRate).toInt().coerceIn(1, delaySize - 1) else 0
        val gateBeats = if (bpm > 0) beatMultiplier * 60.0 / bpm else 1.0
        // Smoothing factor for a one-pole filter with a 4 ms time constant, applied per frame to
        // gateEnvelope.
        val gateAttack = 1.0 - exp(-1.0 / (sampleRate * 0.004))

        // One-pole lowpass factors at 250 Hz, 2300 Hz and 900 Hz, used for the band split and the
        // tilt.
        val bassLowpassAlpha = 1.0 - exp(-2.0 * PI * 250.0 / sampleRate)
        val trebleLowpassAlpha = 1.0 - exp(-2.0 * PI * 2300.0 / sampleRate)
        val tiltLowpassAlpha = 1.0 - exp(-2.0 * PI * 900.0 / sampleRate)

        for (frame in 0 until frames) {
            // On a type change, wet fades out first. Only when it reaches zero are the type
            // switched and the old effect's memory cleared, so a full switch lasts up to two fade
            // lengths.
            if (currentType != settings.type) {
                wet = (wet - blendStep).coerceAtLeast(0.0)
                if (wet <= 0.00001) {
                    currentType = settings.type
                    z1.fill(0.0); z2.fill(0.0); bass.fill(0.0); trebleLowpass.fill(0.0); tiltLowpass.fill(0.0)
                    phase = 0.0; hilbertHistory.fill(0.0); hilbertCursor = 0; shiftCos = 1.0; shiftSin = 0.0; gateEnvelope = 1.0; coefficientCounter = 0
                }
            } else {
                // OFF fades to dry, and any other type fades up to fully wet.
                wet = if (currentType == OFF) (wet - blendStep).coerceAtLeast(0.0) else (wet + blendStep).coerceAtMost(1.0)
            }
            // Coefficient work runs every 64th frame. The counter is reset on a switch, so a new
            // filter first updates 64 frames later.
            if (++coefficientCounter >= 64) {
                coefficientCounter = 0
                smoothedAmount += (settings.amount - smoothedAmount) * 0.20
                if (currentType in LPF..NOTCH) updateBiquad(currentType, smoothedAmount)
                if (currentType == FREQUENCY_SHIFTER) {
                    // Amount 0.5 gives 0 Hz; 0 and 1 give a shift of 800 Hz in either direction.
                    val shiftHz = (smoothedAmount - 0.5) * 1600.0
                    val omega = 2.0 * PI * shiftHz / sampleRate
                    shiftStepCos = cos(omega)
                    shiftStepSin = sin(omega)
                }
            }
            val amount = smoothedAmount
            val sine = if (currentType == FLANGER || currentType == AUTO_PAN) sin(2.0 * PI * phase) else 0.0
            // At 48 kHz with amount 1, the delay sweeps from 48 frames (sine -1) to 432 frames
            // (sine +1).
            val flangerDelay = sampleRate * (0.001 + amount * 0.008 * (0.5 + 0.5 * sine))
            // PUMP ducks at phase 0 and rises along a half-cosine to full level at phase 1.
            // BEAT_GATE is open for the first half of each period and shut for the second; both
            // reach the envelope through the 4 ms smoother.
            if ((currentType == BEAT_GATE || currentType == PUMP) && bpm > 0) {
                val targetGate = when (currentType) {
                    PUMP -> 0.5 - 0.5 * cos(PI * phase)
                    else -> if (phase < 0.5) 1.0 else 0.0
                }
                gateEnvelope += (targetGate - gateEnvelope) * gateAttack
            }

            for (channel in 0 until channels) {
                // Float input can exceed ±1, so it is clamped; 16-bit input is scaled into [-1,
                // 1).
                val dry = (if (floatPcm) input.float.toDouble() else input.short / 32768.0)
                    .coerceIn(-1.0, 1.0)
                var processed = dry
                var feedback = dry
                when (currentType) {
                    // Transposed direct form: the output uses z1, and then both registers are
                    // updated from this input and output.
                    LPF, HPF, BAND_PASS, NOTCH -> {
                        val y = b0 * dry + z1[channel]
                        processed = y
                        z1[channel] = b1 * dry - a1 * y + z2[channel]
                        z2[channel] = b2 * dry - a2 * y
                    }
                    // bass is the 250 Hz lowpass, treble is everything above 2300 Hz, and mid is
                    // the band between them. kill = amount*2 crossfades which band is subtracted:
                    // at 0 the bass is removed, at 1 the mid and at 2 the treble, and amount 0.25
                    // removes half the bass and half the mid.
                    BAND_KILL -> {
                        bass[channel] += bassLowpassAlpha * (dry - bass[channel])
                        trebleLowpass[channel] += trebleLowpassAlpha * (dry - trebleLowpass[channel])
                        val treble = dry - trebleLowpass[channel]
                        val mid = dry - bass[channel] - treble
                        val kill = amount.coerceIn(0.0, 1.0) * 2.0
                        val eq = if (kill < 1.0) bass[channel] * (1.0 - kill) + mid * kill
                        else mid * (2.0 - kill) + treble * (kill - 1.0)
                        processed = dry - eq
                    }
                    // Tilt runs from -1 to 1 around the 900 Hz split. Positive tilt cuts the lows
                    // by up to 10 dB (gain 0.316) and negative tilt cuts the highs; amount 0.5 is
                    // flat.
                    TILT_EQ -> {
                        tiltLowpass[channel] += tiltLowpassAlpha * (dry - tiltLowpass[channel])
                        val high = dry - tiltLowpass[channel]
                        val tilt = (amount - 0.5) * 2.0
                        val lowGain = if (tilt > 0.0) 10.0.pow(-tilt * 10.0 / 20.0) else 1.0
                        val highGain = if (tilt < 0.0) 10.0.pow(tilt * 10.0 / 20.0) else 1.0
                        processed = tiltLowpass[channel] * lowGain + high * highGain
                    }
                    // The tap is read before this frame is written at delayCursor. Feeding back
                    // 0.28 of the tap produces decaying repeats.
                    DELAY -> {
                        if (delaySamples > 0) {
                            val tapIndex = (delayCursor - delaySamples + delaySize) % delaySize
                            val tap = delay[tapIndex * channels + channel].toDouble()
                            processed = dry + tap * (amount * 0.65)
                            feedback = dry + tap * 0.28
                        }
                    }
                    // The fractional position is linearly interpolated between two adjacent slots.
                    // The double modulo wraps negative positions back into the ring.
                    FLANGER -> {
                        if (bpm > 0) {
                            val position = delayCursor - flangerDelay
                            val low = floor(position).toInt()
                            val fraction = position - floor(position)
                            val a = ((low % delaySize) + delaySize) % delaySize
                            val b = (a + 1) % delaySize
                            val tap = delay[a * channels + channel] * (1.0 - fraction) + delay[b * channels + channel] * fraction
                            processed = dry + tap * (amount * 0.65)
                            feedback = dry + tap * 0.12
                        }
                    }
                    AUTO_PAN -> {
                        if (bpm > 0) {
                            val pan = sine * amount
                            // In stereo, pan 0 gives gain 1 on both sides, and pan 1 gives 0 on
                            // even channels and 1 on odd ones. Mono gets an amplitude tremolo of
                            // ±30%.
                            val gain = if (channels == 1) 1.0 + pan * 0.30 else if (channel % 2 == 0) sqrt((1.0 - pan) / (1.0 + kotlin.math.abs(pan))) else sqrt((1.0 + pan) / (1.0 + kotlin.math.abs(pan)))
                            processed = dry * gain
                        }
                    }
                    PUMP -> {
                        // With amount 1 the output follows the envelope exactly; smaller amounts
                        // leave part of the dry level.
                        if (bpm > 0) processed = dry * (1.0 - amount * (1.0 - gateEnvelope))
                    }
                    BEAT_GATE -> {
                        if (bpm > 0) processed = dry * (1.0 - amount * (1.0 - gateEnvelope))
                    }
                    // The quadrature part is the 32-tap Hilbert convolution over this channel's
                    // ring, with the newest sample at hilbertCursor.
                    FREQUENCY_SHIFTER -> {
                        val index = channel * 63
                        hilbertHistory[index + hilbertCursor] = dry
                        var quadrature = 0.0
                        for (tap in hilbertOffsets.indices) {
                            val sourceCursor = (hilbertCursor - hilbertOffsets[tap] + 63) % 63
                            quadrature += hilbertHistory[index + sourceCursor] * hilbertTaps[tap]
                        }
                        // Slot (cursor + 32) % 63 holds the sample from 31 frames ago. This
                        // matches the FIR's 31-sample centre delay, so the in-phase and quadrature
                        // paths line up.
                        val inPhase = hilbertHistory[index + ((hilbertCursor + 32) % 63)]
                        // Single-sideband mixing: I*cos - Q*sin moves every frequency by the same
                        // number of hertz.
                        processed = inPhase * shiftCos - quadrature * shiftSin
                    }
                }
                // Mixing is applied to every type, so during a fade the output runs smoothly
                // between dry and processed audio.
                val mixed = (dry + (processed - dry) * wet).coerceIn(-1.0, 1.0)
                if (floatPcm) out.putFloat(mixed.toFloat()) else out.putShort((mixed * 32768.0).roundToInt().coerceIn(-32768, 32767).toShort())
                // Writes the frame after reading from the ring. For types other than DELAY and
                // FLANGER, feedback is the dry input.
                delay[delayCursor * channels + channel] = feedback.coerceIn(-1.0, 1.0).toFloat()
            }
            // Advances the ring once per frame, after all channels, and rotates the phasor by one
            // step.
            if (currentType == FREQUENCY_SHIFTER) {
                hilbertCursor = (hilbertCursor + 1) % 63
                val cosValue = shiftCos
                val sinValue = shiftSin
                shiftCos = cosValue * shiftStepCos - sinValue * shiftStepSin
                shiftSin = sinValue * shiftStepCos + cosValue * shiftStepSin
            }
            delayCursor = (delayCursor + 1) % delaySize
            // Only FLANGER to BEAT_GATE use phase. At 120 bpm with division 1, the gate period is
            // 0.5 s, so phase rises by 1/24000 per frame at 48 kHz.
            if (currentType in FLANGER..BEAT_GATE) {
                val period = if (currentType == PUMP || currentType == BEAT_GATE) gateBeats else lfoPeriod
                phase += 1.0 / (sampleRate * period)
                if (phase >= 1.0) phase -= 1.0
            }
        }
        // Rounding in the repeated rotation slowly changes the phasor's length, so it is rescaled
        // to unit length once per buffer.
        if (currentType == FREQUENCY_SHIFTER) {
            val magnitude = sqrt(shiftCos * shiftCos + shiftSin * shiftSin).coerceAtLeast(0.000001)
            shiftCos /= magnitude
            shiftSin /= magnitude
        }
        out.flip(); output = out; processedFrames += frames.toLong(); inputBuffer.position(inputBuffer.limit())
    }

    /**
     * Coefficients are already divided by a0 to match the form used in queueInput. Q is 1 for
     * BAND_PASS and about 0.707 for the other types.
     */
    private fun updateBiquad(type: Int, amount: Double) {
        val maximumFrequency = min(16000.0, sampleRate * 0.45)
        val minimumFrequency = if (type == LPF || type == HPF) 60.0 else 120.0
        // The cutoff is swept exponentially from the minimum to the maximum frequency. At 48 kHz
        // with amount 0.5, an LPF gets 60 * sqrt(16000/60), about 980 Hz.
        val fc = minimumFrequency * (maximumFrequency / minimumFrequency).pow(amount.coerceIn(0.0, 1.0))
        val omega = 2.0 * PI * fc / sampleRate
        val alpha = sin(omega) / ((if (type == BAND_PASS) 1.0 else 0.70710678118) * 2.0)
        val cos = cos(omega)
        val a0 = 1.0 + alpha
        when (type) {
            LPF -> { b0 = ((1 - cos) / 2) / a0; b1 = (1 - cos) / a0; b2 = b0 }
            HPF -> { b0 = ((1 + cos) / 2) / a0; b1 = -(1 + cos) / a0; b2 = b0 }
            BAND_PASS -> { b0 = alpha / a0; b1 = 0.0; b2 = -alpha / a0 }
            NOTCH -> { b0 = 1 / a0; b1 = -2 * cos / a0; b2 = b0 }
        }
        a1 = -2 * cos / a0
        a2 = (1 - alpha) / a0
    }

    /**
     * Each buffer is returned once. It then becomes the spare that queueInput may refill once it
     * has been fully read.
     */
    override fun getOutput(): ByteBuffer {
        val result = output
        output = AudioProcessor.EMPTY_BUFFER
        if (result !== AudioProcessor.EMPTY_BUFFER) spare = result
        return result
    }

    override fun queueEndOfStream() { endOfStream = true }
    /**
     * Ends only after the pending output has been taken.
     */
    override fun isEnded() = endOfStream && output === AudioProcessor.EMPTY_BUFFER
    /**
     * Dropping spare keeps a buffer already handed out from being refilled; the format and array
     * sizes are kept.
     */
    override fun flush() { output = AudioProcessor.EMPTY_BUFFER; spare = AudioProcessor.EMPTY_BUFFER; endOfStream = false; clearAudioState() }
    /**
     * Returns to the unconfigured state, so isActive is false until configure runs again.
     */
    override fun reset() { flush(); format = AudioProcessor.AudioFormat.NOT_SET; channels = 0; sampleRate = 0; delay = FloatArray(0); delaySize = 0; hilbertHistory = DoubleArray(0); z1 = DoubleArray(0); z2 = DoubleArray(0); bass = DoubleArray(0); trebleLowpass = DoubleArray(0); tiltLowpass = DoubleArray(0) }
    private fun clearAudioState() {
        currentType = OFF
        wet = 0.0
        phase = 0.0
        hilbertHistory.fill(0.0)
        hilbertCursor = 0
        shiftCos = 1.0
        shiftSin = 0.0
        shiftStepCos = 1.0
        shiftStepSin = 0.0
        gateEnvelope = 1.0
        smoothedAmount = 0.5
        coefficientCounter = 0
        z1.fill(0.0)
        z2.fill(0.0)
        bass.fill(0.0)
        trebleLowpass.fill(0.0)
        tiltLowpass.fill(0.0)
        delay.fill(0f)
        delayCursor = 0
    }
}
