/*
 * Each call delays one frame and outputs the frame from lookaheadFrames calls earlier. Its gain is
 * set by the loudest level between that frame and now, tracked in a monotonic queue. The gain
 * falls at once and recovers over about 100 ms.
 */
package com.talvavel.breakmonster

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/// Lookahead peak limiter. It delays the signal by five milliseconds and
/// scales a whole frame by one gain so samples stay under the ceiling.
class TeraDeckPeakGuard(
    private val sampleRate: Int,
    private val channels: Int,
) {
    init {
        require(sampleRate > 0 && channels in 1..2)
    }

    /**
     * 240 frames at 48 kHz, and never less than one.
     */
    val lookaheadFrames = max(1, (sampleRate * 0.005).toInt())
    /**
     * Ring of lookahead frames, so a sample comes back out exactly lookahead frames after it
     * went in.
     */
    private val delay = FloatArray(lookaheadFrames * channels)
    /**
     * Window levels in decreasing order with their frame indices. One slot beyond the window's
     * lookahead+1 frames keeps a full queue distinct from an empty one.
     */
    private val maxValues = FloatArray(lookaheadFrames + 2)
    private val maxIndices = LongArray(maxValues.size)
    private val capacity = maxValues.size
    private var front = 0
    private var back = 0
    private var frame = 0L
    private var limiterGain = 1.0
    private val release = exp(-1.0 / (sampleRate * 0.1))

    var outLeft = 0f; private set
    var outRight = 0f; private set
    val pendingFrames: Int get() = minOf(lookaheadFrames.toLong(), frame).toInt()

    fun process(left: Float, right: Float = left) {
        val level = max(abs(left), if (channels == 2) abs(right) else abs(left))
        val index = (frame % lookaheadFrames).toInt()
        val oldLeft = delay[index * channels]
        val oldRight = if (channels == 2) delay[index * channels + 1] else oldLeft
        delay[index * channels] = left
        if (channels == 2) delay[index * channels + 1] = right
        // Older levels not above the new one can never be the maximum again.
        while (front != back && maxValues[(back + capacity - 1) % capacity] <= level) {
            back = (back + capacity - 1) % capacity
        }
        maxIndices[back] = frame
        maxValues[back] = level
        back = (back + 1) % capacity
        val minimum = frame - lookaheadFrames
        // Drops levels older than the frame being output, so the front is the loudest level from
        // that frame onward.
        while (front != back && maxIndices[front] < minimum) front = (front + 1) % capacity
        val ahead = if (front != back) maxValues[front].toDouble() else 0.0
        val target = if (ahead > SAMPLE_CEILING) SAMPLE_CEILING / ahead else 1.0
        // At 48 kHz, release = exp(-1/4800). A peak of 1.5 sets the target to about 0.594 as soon
        // as it enters the window, so the gain is already there when the peak leaves the delay.
        limiterGain = if (target < limiterGain) target else min(target, limiterGain * release + 1.0 - release)
        if (frame >= lookaheadFrames) {
            outLeft = (oldLeft * limiterGain).coerceIn(-SAMPLE_CEILING, SAMPLE_CEILING).toFloat()
            outRight = (oldRight * limiterGain).coerceIn(-SAMPLE_CEILING, SAMPLE_CEILING).toFloat()
        } else {
            // Silence while the delay first fills.
            outLeft = 0f; outRight = 0f
        }
        frame++
    }

    fun drain() = process(0f, 0f)

    /**
     * About 0.891, which is -1 dBFS.
     */
    companion object { val SAMPLE_CEILING = 10.0.pow(-0.05) }
}
