/*
 * Turns measured silence edges into a crossfade trigger point and a skip-ahead start offset. Edges
 * whose recorded duration differs from the live duration by more than three seconds are ignored.
 */
package com.talvavel.breakmonster

object SilenceMixPolicy {
    const val EDGE_WINDOW_MS = 7_000
    const val THRESHOLD_DBFS = -30.0
    const val MIN_MEAN_SQUARE = 0.001

    fun effectiveEndMs(durationMs: Int, edges: SilenceEdges?): Int {
        if (durationMs <= 0 || edges == null || kotlin.math.abs(edges.durationMs - durationMs) > 3_000) return durationMs
        val tail = durationMs - edges.endMs
        // Example: duration 200000 with end 195000 leaves a 5000 ms tail, so playback is treated
        // as ending at 195000; a 100 ms tail keeps 200000.
        return if (tail in 200..EDGE_WINDOW_MS && edges.endMs >= 10_000) edges.endMs else durationMs
    }

    fun shouldStartCrossfade(positionMs: Int, durationMs: Int, seconds: Int, edges: SilenceEdges?): Boolean =
        durationMs > 0 && positionMs >= effectiveEndMs(durationMs, edges) - seconds.coerceIn(1, 12) * 1_000L

    fun safeStartMs(edges: SilenceEdges?, durationMs: Int): Int =
        if (edges != null &&
            kotlin.math.abs(edges.durationMs - durationMs) <= 3_000 &&
            edges.startMs in 180..EDGE_WINDOW_MS &&
            edges.endMs - edges.startMs > 10_000
        ) {
            edges.startMs
        } else 0
}
