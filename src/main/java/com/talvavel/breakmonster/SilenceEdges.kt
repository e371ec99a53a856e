/*
 * Silence bounds within a track; the constructor rejects negative or out-of-order values.
 */
package com.talvavel.breakmonster

data class SilenceEdges(val startMs: Int, val endMs: Int, val durationMs: Int) {
    init {
        require(startMs >= 0 && startMs <= endMs && endMs <= durationMs)
    }
}
