/*
 * Drag helpers that compute a target row from movement, decide whether a drop counts, and hit-test
 * a point against a rectangle.
 */
package com.talvavel.breakmonster

import kotlin.math.roundToInt

object TeraSongMoveRules {
    fun targetIndex(start: Int, fingerDistance: Float, scrollDistance: Float, rowHeight: Float, count: Int): Int {
        if (count < 1) return 0
        // Row height is floored at 1. For example, start 2 with finger 100 plus scroll 30 over
        // rows of 60 gives 4.17, which rounds to 4 and is then clamped.
        val target = (start + (fingerDistance + scrollDistance) / rowHeight.coerceAtLeast(1f)).roundToInt()
        return target.coerceIn(0, count - 1)
    }
    fun dropDestination(choosing: Boolean, hovered: Int?, cancel: Int): Int? =
        if (choosing && hovered != null && hovered != cancel) hovered else null
    /**
     * Left and top edges are inclusive, while right and bottom edges are exclusive.
     */
    fun fingerInsideTarget(x: Float, y: Float, left: Float, top: Float, right: Float, bottom: Float): Boolean =
        x >= left && x < right && y >= top && y < bottom
}
