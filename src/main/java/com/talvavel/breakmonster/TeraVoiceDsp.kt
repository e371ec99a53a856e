/*
 * Applies the selected voice effects to audio one frame at a time, then levels and limits the
 * result. Another thread can swap the configuration through updateConfig, and process picks up the
 * latest one at the start of each frame. Each frame runs in this order: pitch and saturation, ring
 * modulation, ping-pong delay, three comb plates, chorus and single-sideband shift. It then
 * applies automatic gain, a soft limiter and smoothed volume, and writes the result back into the
 * caller's array. Every ring buffer is indexed from the shared frame counter, so process must be
 * called exactly once per frame, in order.
 */
package com.talvavel.breakmonster

import java.util.concurrent.atomic.AtomicReference
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tanh

class TeraVoiceDsp(sampleRate: Int, channels: Int, requested: List<TeraVoiceFxSetting>, initialVolume: Float = 1f, initialBpm: Int = 120) {
    /**
     * Channels are clamped to 1 or 2, so the array passed to process must match the clamped count.
     * The field selected is rebuilt only when a new config object is published.
     */
    private val rate = sampleRate.coerceIn(8_000, 96_000); private val count = channels.coerceIn(1, 2); private val live = AtomicReference(TeraVoiceLiveConfig(requested, initialVolume, initialBpm).normalized()); private var seenConfig: TeraVoiceLiveConfig? = null; private var selected: Map<TeraVoiceFx, TeraVoiceFxSetting> = emptyMap(); private var frame = 0L
    /**
     * Two seconds plus 16 samples, e.g. 96016 at 48 kHz, so the clamped delay always fits.
     */
    private val delaySize = rate * 2 + 16; private val echo = Array(count) { FloatArray(delaySize) }
    /**
     * The comb buffers last 47, 79 and 131 ms, which is 2256, 3792 and 6288 samples at 48 kHz.
     */
    private val plate1 = Array(count) { FloatArray((rate * .047).toInt().coerceAtLeast(1)) }; private val plate2 = Array(count) { FloatArray((rate * .079).toInt().coerceAtLeast(1)) }; private val plate3 = Array(count) { FloatArray((rate * .131).toInt().coerceAtLeast(1)) }
    private val chorusSize = (rate * .050).toInt().coerceAtLeast(64); private val chorusRing = Array(count) { FloatArray(chorusSize) }
    private val pitch = TeraPitchDsp(rate, count)
    // 63-tap Hamming-windowed Hilbert transformer; only odd offsets from the centre carry weight
    private val hilbertOffsets = (0 until 63).filter { (it - 31) % 2 != 0 }.toIntArray(); private val hilbertTaps = DoubleArray(hilbertOffsets.size) { i -> val n = hilbertOffsets[i]; (2.0 / (PI * (n - 31))) * (.54 - .46 * cos(2.0 * PI * n / 62.0)) }; private val hilbertHistory = Array(count) { DoubleArray(63) }; private var hilbertCursor = 0
    private var shiftSin = 0.0; private var shiftCos = 1.0; private var oldShiftHz = 0.0
    private var meanPower = .000144
    /**
     * One-pole coefficients with time constants of 70 ms for power, 12 ms for falling gain and 135
     * ms for rising gain.
     */
    private var autoGain = 1.0; private var volumeSmoothed = initialVolume.coerceIn(0f, 1f).toDouble(); private val rmsCoefficient = 1.0 - exp(-1.0 / (rate * .070)); private val fastGain = 1.0 - exp(-1.0 / (rate * .012)); private val slowGain = 1.0 - exp(-1.0 / (rate * .135)); private val output = FloatArray(count)
    fun updateConfig(config: TeraVoiceLiveConfig) { live.set(config.normalized()) }
    /**
     * Reads offset samples behind the cursor, and mod keeps the index non-negative, e.g. cursor 3,
     * offset 10, size 100 gives 93.
     */
    private fun sample(ring: FloatArray, cursor: Int, offset: Int): Float = ring[(cursor - offset).mod(ring.size)]
    fun process(samples: FloatArray, tailGain: Float = 1f): FloatArray {
        require(samples.size == count)
        val active = live.get()
        // The check is by reference, so it costs nothing per frame; associateBy keeps the last
        // setting for each effect.
        if (active !== seenConfig) { seenConfig = active; selected = active.effects.associateBy { it.effect } }
        val depthDelay = selected[TeraVoiceFx.DELAY]?.depth ?: 0f
        val depthReverb = selected[TeraVoiceFx.REVERB]?.depth ?: 0f
        val depthChorus = selected[TeraVoiceFx.CHORUS]?.depth ?: 0f
        // This stays null when no shifter is selected; a depth of 0.5 also maps to 0 Hz, and both
        // cases skip the shift.
        val depthShift = selected[TeraVoiceFx.FREQUENCY_SHIFTER]?.depth
        val depthTrex = selected[TeraVoiceFx.T_REX]?.depth ?: 0f
        val depthAlien = selected[TeraVoiceFx.ALIEN]?.depth ?: 0f
        val depthGhost = selected[TeraVoiceFx.GHOST]?.depth ?: 0f
        // One beat in samples, e.g. 48000 Hz at 120 bpm gives 24000.
        val eighth = (60 * rate / active.bpm).coerceIn(1, delaySize - 2); val cursor = (frame % delaySize).toInt(); val chorusCursor = (frame % chorusSize).toInt()
        val cq1 = (frame % plate1[0].size).toInt(); val cq2 = (frame % plate2[0].size).toInt(); val cq3 = (frame % plate3[0].size).toInt()
        val shiftHz = depthShift?.let(::voiceShiftHz) ?: 0.0; if (shiftHz != oldShiftHz) { oldShiftHz = shiftHz }
        val shiftSign = if (shiftHz < 0) -1 else if (shiftHz == 0.0) 0 else 1
        val sweepSign = if (depthChorus > 0f) 1 else if (depthChorus == 0f) 0 else -1
        // The chorus LFO runs at bpm/30 Hz, so 4 Hz at 120 bpm.
        val sweep = if (sweepSign > 0) sin(2.0 * PI * frame * (active.bpm / 30.0) / rate) else 0.0
        // The ring modulator runs from 65 Hz up to 140 Hz at full depth.
        val alienSweep = if (depthAlien > 0f) sin(2.0 * PI * frame * (65.0 + depthAlien * 75.0) / rate) else 0.0
        var frameEnergy = 0.0; val inputLeft = samples[0].coerceIn(-1f, 1f); val inputRight = if (count == 2) samples[1].coerceIn(-1f, 1f) else inputLeft
        if (depthTrex > 0f) pitch.process(inputLeft, inputRight, -6f * depthTrex)
        for (c in 0 until count) {
            // Crossfades the pitched signal with the dry input by depth.
            val raw = samples[c].coerceIn(-1f, 1f).toDouble(); var v = if (depthTrex > 0f) depthTrex * pitch.value(c) + (1f - depthTrex) * raw else raw
            if (depthTrex > 0f) v = tanh(v * (1.0 + depthTrex * 1.4))
            // The right channel gets an inverted sweep; at full depth the signal is simply
            // multiplied by ±sweep.
            if (depthAlien > 0f) v *= (1.0 - depthAlien) + depthAlien * alienSweep * if (c == 0) 1.0 else -1.0
            // stereo ping-pong: left reads right's full delay, right reads left's half delay
            val echoIn = if (count == 2) {
                if (c == 0) sample(echo[1], cursor, eighth) else sample(echo[0], cursor, (eighth / 2).coerceAtLeast(1))
            } else sample(echo[0], cursor, (eighth / 2).coerceAtLeast(1))
            // The echo line is always fed with the dry input plus 0.46 feedback, so turning on
            // delay mid-stream already has content to play.
            echo[c][cursor] = (.73 * raw + .46 * echoIn).coerceIn(-1.0, 1.0).toFloat()
            if (depthDelay > 0f) v += echoIn * depthDelay * .65
            // Each plate is read before it is overwritten, so the tail is one buffer length old.
            val p1 = plate1[c][cq1]; val p2 = plate2[c][cq2]; val p3 = plate3[c][cq3]; val tail = .40 * p1 + .36 * p2 + .24 * p3
            plate1[c][cq1] = (.19 * v + .85 * p1).coerceIn(-1.0, 1.0).toFloat(); plate2[c][cq2] = (.16 * v + .87 * p2).coerceIn(-1.0, 1.0).toFloat(); plate3[c][cq3] = (.14 * v + .89 * p3).coerceIn(-1.0, 1.0).toFloat()
            if (depthReverb + depthGhost > 0f) v += (.68 * depthReverb + .85 * depthGhost) * tail
            if (depthGhost > 0f) v = v * (1f - .15f * depthGhost) + .24 * depthGhost * tail
            // The sweep from -1 to 1 moves the delay from 12 to 26 ms, which is 576 to 1248
            // samples at 48 kHz.
            val chorusDelay = (((.012 + .007 * (1.0 + sweep)) * rate).toInt()).coerceIn(1, chorusSize - 2); val chorusDry = sample(chorusRing[c], chorusCursor, chorusDelay)
            // Only the dry input is stored, so the chorus never feeds back on itself.
            chorusRing[c][chorusCursor] = raw.toFloat()
            if (sweepSign > 0) v = v * (1f - depthChorus * .26f) + chorusDry * depthChorus * .34f
            if (shiftSign != 0) {
                // single-sideband shift: delayed signal times cos minus its Hilbert transform times sin
                val history = hilbertHistory[c]; history[hilbertCursor] = v; var q = 0.0
                // Adding 63 keeps the index non-negative before the modulo.
                for (i in hilbertOffsets.indices) q += history[(hilbertCursor - hilbertOffsets[i] + 63) % 63] * hilbertTaps[i]
                // The (cursor+32)%63 slot is 31 samples back, which matches the filter's group
                // delay.
                v = history[(hilbertCursor + 32) % 63] * shiftCos - q * shiftSin
            }
            output[c] = (v * tailGain.coerceIn(0f, 1f)).toFloat(); frameEnergy += v * v
        }
        // Rotates the phasor by 2π·shiftHz/rate each frame; it only advances while shifting, so
        // the phase holds while the shift is off.
        if (shiftSign != 0) { val newCos = shiftCos * cos(2.0 * PI * shiftHz / rate) - shiftSin * sin(2.0 * PI * shiftHz / rate); val newSin = shiftSin * cos(2.0 * PI * shiftHz / rate) + shiftCos * sin(2.0 * PI * shiftHz / rate); shiftCos = newCos; shiftSin = newSin }
        hilbertCursor = (hilbertCursor + 1) % 63
        // renormalise the oscillator to stop amplitude drift
        if (frame % 4096L == 0L) { val norm = sqrt(shiftCos * shiftCos + shiftSin * shiftSin).coerceAtLeast(1e-6); shiftCos /= norm; shiftSin /= norm }
        // Tracks the per-channel power of the signal before tailGain scales the output.
        meanPower += rmsCoefficient * ((frameEnergy / count) - meanPower)
        // For example, power 0.01 gives RMS 0.1 and a target of 4.9; the floor of 1 means
        // quiet-signal gain never attenuates.
        val target = (0.49 / sqrt(meanPower).coerceAtLeast(.065)).coerceIn(1.0, 7.5)
        // Gain falls quickly on loud input and recovers slowly.
        autoGain += (target - autoGain) * if (target < autoGain) fastGain else slowGain
        volumeSmoothed += (active.volume - volumeSmoothed) * .0015
        for (c in 0 until count) {
            // soft knee limiter above 0.88
            var x = output[c] * autoGain; val abs = abs(x); if (!(abs <= .88)) x = sign(x) * (.88 + .10 * tanh((abs - .88) / .10))
            // The final hard clip at ±0.98 also covers volume and any overshoot.
            samples[c] = (x * volumeSmoothed).toFloat().coerceIn(-.98f, .98f)
        }
        frame++; return samples
    }
}
