/*
 * Renders one frame per call for a set of numbered voice effects. Each call pitch-shifts the input
 * through TeraPitchDsp, reshapes the pitched signal by effect type, and exposes the clamped result
 * in left and right. A circular buffer of interleaved left/right frames serves the delay-based
 * effects, and a frame counter drives the stutter grid and the vocoder carrier. Callers read left
 * and right after each process call, because the next call overwrites them; reset clears all
 * history without reallocating.
 */
package com.talvavel.breakmonster

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.tanh
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

class TeraSpecialDsp(private val sampleRate: Int, private val channels: Int) {
    private val pitchFx = TeraPitchDsp(sampleRate, channels)
    /**
     * About 6.2 seconds of frames, e.g. 297600 at 48000 Hz, and never fewer than 2048; the echo
     * array holds two slots per frame whatever the channel count.
     */
    private val echoFrames = (sampleRate * 6.2).toInt().coerceAtLeast(2048)
    private val echo = FloatArray(echoFrames * 2)
    private var cursor = 0
    private var clock = 0L
    private var alienPhase = 0.0

    private var smoothing = 0.5f
    private var lowL = 0f
    private var lowR = 0f
    private var envelope = 0f
    private var heldL = 0f
    private var heldR = 0f

    var left = 0f
        private set
    var right = 0f
        private set

    fun reset() {
        pitchFx.reset()
        echo.fill(0f)
        cursor = 0
        clock = 0L
        alienPhase = 0.0
        lowL = 0f
        lowR = 0f
        envelope = 0f
        heldL = 0f
        heldR = 0f
    }

    private fun tap(delay: Int, ch: Int): Float {
        // Reads the frame that is delay steps behind cursor; because cursor is written later in
        // the same call, delay 1 is the previous frame. Adding echoFrames before the modulo keeps
        // the index non-negative, e.g. cursor 10, delay 100, 2048 frames gives 1958.
        val i = (cursor - delay.coerceIn(1, echoFrames - 1) + echoFrames) % echoFrames
        return echo[i * 2 + ch]
    }

    fun process(inputL: Float, inputR: Float, type: Int, amount: Float, division: Int, bpm: Int, semitones: Int) {
        // Moves 0.2% of the remaining gap per sample, a time constant of about 500 samples
        // (roughly 10 ms at 48000 Hz), so a jump in amount does not step the mix.
        smoothing += (amount - smoothing) * 0.002f
        val mix = smoothing.coerceIn(0f, 1f)
        pitchFx.process(inputL, inputR, semitones + if (type == TeraSpecialFxAudioProcessor.T_REX) -6f else 0f)
        var l = pitchFx.left
        var r = pitchFx.right
        // Samples per beat, e.g. 48000 * 60 / 120 = 24000; it is 0 outside 40..220 BPM, which
        // leaves stutter and beat delay unprocessed.
        val beat = if (bpm in 40..220) sampleRate * 60 / bpm else 0

        when (type) {
            18 -> { // Megaphone
                lowL += (l - lowL) * 0.015f
                lowR += (r - lowR) * 0.015f
                val hp = ((l - lowL) * 3.2f).tanhSoft()
                val hpR = ((r - lowR) * 3.2f).tanhSoft()
                l = l * (1f - mix) + hp * mix
                r = r * (1f - mix) + hpR * mix
            }
            13 -> { // T-Rex
                // Drive runs from 1.0 at mix 0 to 2.4 at mix 1 before tanh saturation; the dry
                // signal is not blended back.
                val crush = mix * 1.4 + 1.0
                l = tanh(l * crush).toFloat()
                r = tanh(r * crush).toFloat()
            }
            16 -> { // Stutter
                if (beat > 0) {
                    val factor = when (division) { 0 -> 2f; 1 -> 1f; else -> 0.5f }
                    val slice = (beat * factor).toInt().coerceAtLeast(1)
                    val phase = clock % slice
                    // The sample captured at each slice start is passed only during the first
                    // third of the slice, e.g. slice 24000 keeps the gate open while phase is
                    // below 8000.
                    if (phase == 0L) { heldL = l; heldR = r }
                    val gate = if (phase < slice / 3) 1f else 0f
                    l = l * (1f - mix) + heldL * gate * mix
                    r = r * (1f - mix) + heldR * gate * mix
                }
            }
            12, 15 -> { // Reverb / ghost
                val longGhost = type == TeraSpecialFxAudioProcessor.GHOST
                // At 48000 Hz the reverb taps fall at 3312, 5424 and 7536 frames; ghost uses
                // longer times and stronger feedback.
                val a = tap((sampleRate * if (longGhost) 0.19 else 0.069).toInt(), 0)
                val b = tap((sampleRate * if (longGhost) 0.31 else 0.113).toInt(), 1)
                val c = tap((sampleRate * if (longGhost) 0.43 else 0.157).toInt(), 0)
                l = l * (1f - mix * 0.15f) + (a * 0.55f + b * 0.30f + c * 0.15f) * mix
                r = r * (1f - mix * 0.15f) + (b * 0.55f + c * 0.30f + a * 0.15f) * mix
                // Feedback stores the pitched input plus two taps, scaled by 0.52 for ghost or
                // 0.33 for reverb, so repeats decay on each pass.
                echo[cursor * 2] = pitchFx.left + (a + b) * if (longGhost) 0.52f else 0.33f
                echo[cursor * 2 + 1] = pitchFx.right + (b + c) * if (longGhost) 0.52f else 0.33f
            }
            6 -> { // Beat delay
                if (beat > 0) {
                    val delayedL = tap(beat * 4, 0)
                    val delayedR = tap(beat * 2, 1)
                    // Left repeats after four beats and right after two, e.g. 96000 and 48000
                    // frames at 120 BPM and 48000 Hz; each repeat returns at 0.32 and is heard at
                    // 0.68 times mix.
                    echo[cursor * 2] = l + delayedL * 0.32f
                    echo[cursor * 2 + 1] = r + delayedR * 0.32f
                    l += delayedL * mix * 0.68f
                    r += delayedR * mix * 0.68f
                }
            }
            17 -> { // Vocoder
                envelope += (((abs(l) + abs(r)) * 0.5f) - envelope) * 0.003f
                // The carrier is computed from clock, not a stored phase, and is scaled by the
                // input envelope as the wet signal.
                val voice = (sin(clock * 2.0 * PI * 110.0 / sampleRate) + sin(clock * 2.0 * PI * 220.0 / sampleRate) * 0.35).toFloat()
                l = l * (1f - mix) + envelope * voice * 2f * mix
                r = r * (1f - mix) + envelope * voice * 2f * mix
            }
            14 -> { // Alien ring modulation
                val rate = 65.0 + mix * 75.0
                alienPhase = (alienPhase + 2.0 * PI * rate / sampleRate) % (2.0 * PI)
                val mod = sin(alienPhase).toFloat()
                l = l * (1f - mix) + l * mod * mix
                // The right channel uses the inverted modulator, so the two sides move in opposite
                // phase.
                r = r * (1f - mix) + r * (-mod) * mix
            }
        }

        // Effects without their own feedback path record the pitched dry signal.
        if (type != TeraSpecialFxAudioProcessor.GHOST && type != TeraSpecialFxAudioProcessor.REVERB && type != 6) {
            // Filling the buffer here means that switching to reverb or ghost starts from recent
            // pitched audio, not stale samples.
            echo[cursor * 2] = pitchFx.left
            echo[cursor * 2 + 1] = pitchFx.right
        }
        left = l.coerceIn(-1f, 1f)
        right = r.coerceIn(-1f, 1f)
        cursor = (cursor + 1) % echoFrames
        clock++
    }

    private fun Float.tanhSoft(): Float = tanh(toDouble()).toFloat()
}
