/*
 * A swipe means remove only when it moves right and dx is at least 1.3 times the absolute value of
 * dy.
 */
package com.talvavel.breakmonster

object TeraSongSwipePolicy {
fun initial(dx: Float, dy: Float): TeraSongSwipeAction =
if (dx > 0f && dx >= Math.abs(dy) * 1.3f) TeraSongSwipeAction.REMOVE else TeraSongSwipeAction.NONE
}
