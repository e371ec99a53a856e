/*
 * Tracks a composable's bounds in the root so that local pointer positions can be converted to
 * root coordinates.
 */
package com.talvavel.breakmonster

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

internal class TeraFingerAnchor(
    var rect: Rect = Rect.Zero
) {
    var coordinates: LayoutCoordinates? = null

    fun pointerInRoot(local: Offset): Offset {
        val attached = coordinates?.takeIf { it.isAttached }
        // Detached or unknown coordinates fall back to offsetting by the last recorded rect's
        // top-left corner.
        return if (attached == null) rect.topLeft + local else attached.localToRoot(local)
    }

    fun update(layout: LayoutCoordinates) {
        coordinates = layout
        rect = layout.boundsInRoot()
    }
}
