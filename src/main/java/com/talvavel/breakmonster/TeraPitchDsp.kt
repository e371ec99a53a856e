/*
 * Shifts the pitch of a mono or stereo stream sample by sample. Each call to process stores the
 * frame in a ring buffer, eases the pitch ratio toward its target, and reads two delay taps half a
 * window apart, crossfaded with a raised-cosine gain, into left and right.
 */
package com.talvavel.breakmonster

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow

class TeraPitchDsp(private val sampleRate: Int, private val channels: Int) {
    private val window = (sampleRate * .05).toInt().coerceAtLeast(256)
    private val base = (sampleRate * .008).toInt().coerceAtLeast(8)
    private val ringSize = window * 3 + base + 8
    private val ring = FloatArray(ringSize * channels)
    private var cursor = 0
    private var phase = 0.0
    private var ratio = 1.0
    var left = 0f; private set
    var right = 0f; private set

    fun reset() { ring.fill(0f); cursor = 0; phase = 0.0; ratio = 1.0 }
    /** The last processed sample of channel [c]. */
    fun value(c: Int): Float = if (c == 0) left else right
    fun process(l: Float, r: Float, semitones: Float) {
        ring[cursor * channels] = l
        if (channels == 2) ring[cursor * channels + 1] = r
        // Clamped to ±18 semitones, so 12 gives a target of 2; ratio then closes 0.6% of the
        // remaining gap per call.
        val target = 2.0.pow(semitones.coerceIn(-18f, 18f) / 12.0)
        ratio += (target - ratio) * .006
        if (abs(ratio - 1.0) < .002) {
            left = l; right = r
        } else {
            // At ratio 2 the delay shrinks one sample per sample, so the taps read twice as fast;
            // adding 2 keeps the remainder non-negative.
            phase = ((phase + (1.0 - ratio) / window) + 2.0) % 1.0
            val phase2 = (phase + .5) % 1.0
            val g1 = .5 - .5 * cos(2.0 * PI * phase)
            fun sample(ch: Int): Float {
                val p = base + phase * window
                val p2 = base + phase2 * window
                fun one(p: Double): Double {
                    val rp = cursor - p
                    val i = floor(rp).toInt(); val f = rp - i
                    // Wraps negative read positions back into the ring.
                    val a = ring[((i % ringSize) + ringSize) % ringSize * channels + ch]
                    val b = ring[((i + 1).let { ((it % ringSize) + ringSize) % ringSize } * channels) + ch]
                    return a * (1 - f) + b * f
                }
                return (one(p) * g1 + one(p2) * (1 - g1)).toFloat()
            }
            left = sample(0)
            right = if (channels == 2) sample(1) else left
        }
        cursor = (cursor + 1) % ringSize
    }
}
