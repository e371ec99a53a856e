package com.talvavel.breakmonster

/**
 * With a 300px row, release must be at 201px or more.
 */
object TeraSongGestureDecision {
    /** True when the release point is at least 67% across a row of positive width. */
    fun removeAtRelease(horizontalPx: Float, rowWidthPx: Float): Boolean =
        rowWidthPx > 0f && horizontalPx >= rowWidthPx * 0.67f
}
