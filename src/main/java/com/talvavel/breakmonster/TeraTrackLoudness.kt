package com.talvavel.breakmonster

import kotlin.math.exp
import kotlin.math.sqrt

/**
 * Per-track loudness follower: a slow mean square of the frames steers [gain] toward one target
 * level, so quiet and loud tracks play alike. It starts at unity, steers only after one second of
 * audio, moves with a five-second time constant and stays within 0.5..2 (about ±6 dB).
 */
class TeraTrackLoudness(private val sampleRate: Int, channels: Int) {
    init {
        require(sampleRate > 0 && channels in 1..2)
    }

    private val levelSmoothing = exp(-1.0 / (sampleRate * 3.0))
    private val gainSmoothing = exp(-1.0 / (sampleRate * 5.0))
    private var meanSquare = 0.0
    private var frames = 0L

    var gain = 1.0
        private set

    fun accept(left: Float, right: Float) {
        meanSquare = levelSmoothing * meanSquare + (1.0 - levelSmoothing) * (left * left + right * right) / 2.0
        if (++frames < sampleRate) return
        val level = sqrt(meanSquare)
        // Near silence keeps the current gain instead of pushing it to the maximum.
        val target = if (level > 0.001) (TARGET_RMS / level).coerceIn(0.5, 2.0) else gain
        gain = gainSmoothing * gain + (1.0 - gainSmoothing) * target
    }

    private companion object {
        /** About -20 dBFS RMS. */
        const val TARGET_RMS = 0.1
    }
}
