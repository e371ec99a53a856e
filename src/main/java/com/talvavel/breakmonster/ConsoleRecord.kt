package com.talvavel.breakmonster

import android.graphics.Path
import android.graphics.RectF

/**
 * An elliptical record on the console artwork, given by its center and radii.
 */
internal data class ConsoleRecord(
    val cx: Float,
    val cy: Float,
    val rx: Float,
    val ry: Float,
    /** Whether this is the record on the left side of the console. */
    val left: Boolean,
) {
    /**
     * The visible part of the record: the ring between its outer edge and its
     * label, minus the logo area on its side of the console.
     */
    fun visibleVinyl(): Path {
        // EVEN_ODD makes the inner oval, at 40% of the radii, a hole, leaving a ring; rx 100 gives
        // a label radius of 40.
        val puck = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            addOval(RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW)
            addOval(
                RectF(cx - rx * .4f, cy - ry * .4f, cx + rx * .4f, cy + ry * .4f),
                Path.Direction.CW,
            )
        }
        // These outlines use fixed absolute coordinates that do not depend on cx, cy, rx or ry, so
        // the record must share that coordinate space.
        val logo = Path().apply {
            if (left) {
                moveTo(0f, 0f)
                lineTo(477f, 0f)
                lineTo(477f, 239f)
                lineTo(459f, 276f)
                lineTo(418f, 306f)
                lineTo(403f, 355f)
                lineTo(393f, 377f)
                lineTo(379f, 359f)
                lineTo(360f, 303f)
                lineTo(284f, 260f)
                lineTo(0f, 260f)
            } else {
                moveTo(2172f, 0f)
                lineTo(1678f, 0f)
                lineTo(1678f, 239f)
                lineTo(1701f, 277f)
                lineTo(1750f, 305f)
                lineTo(1769f, 356f)
                lineTo(1781f, 378f)
                lineTo(1795f, 357f)
                lineTo(1812f, 300f)
                lineTo(1888f, 260f)
                lineTo(2172f, 260f)
            }
            // Joins the last point back to the starting corner, closing the logo area.
            close()
        }
        return Path().apply {
            // DIFFERENCE keeps the ring minus the logo, and the result replaces this new path's
            // contents.
            op(puck, logo, Path.Op.DIFFERENCE)
        }
    }
}
