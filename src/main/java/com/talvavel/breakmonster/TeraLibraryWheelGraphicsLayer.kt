/*
 * Computes per-item transforms for a lazy list, reading the shared list state's layout on each
 * call so the effect follows scrolling.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlin.math.abs

// Tilts, shrinks and fades an item by its distance from the viewport centre, like a drum wheel.
internal class TeraLibraryWheelGraphicsLayer(
    private val wheel: LazyListState,
    private val index: Int
) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        val layoutInfo = wheel.layoutInfo

        val itemInfo = layoutInfo.visibleItemsInfo.firstOrNull {
            it.index == index
        } ?: return

        // Invisible or zero-size items keep their previous transform, which also avoids dividing
        // by zero below.
        if (itemInfo.size <= 0) return

        val viewportCenter =
            (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2f

        val itemCenter =
            itemInfo.offset + (itemInfo.size / 2f)

        // Distance is measured in item sizes and clamped to ±4.5; an item one size from centre
        // gets rotationX -12, scale 0.93 by 0.96 and alpha 0.9, and at the clamp alpha bottoms out
        // at 0.55.
        val distance =
            ((itemCenter - viewportCenter) / itemInfo.size.toFloat())
                .coerceIn(-4.5f, 4.5f)

        val pull = abs(distance)

        graphicsLayer.rotationX = distance * -12f

        graphicsLayer.scaleX = 1f - (pull * 0.07f)
        graphicsLayer.scaleY = 1f - (pull * 0.04f)

        graphicsLayer.alpha = 1f - (pull * 0.10f)

        graphicsLayer.cameraDistance = itemInfo.size * 9f
    }
}
