/*
 * Draws a thin slider whose dragging, range and callbacks come from the Material 3 Slider, with
 * its thumb replaced by a small rectangle and its track by a canvas line. The track lambda
 * receives the live slider state, so the filled portion follows the value during a drag.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

/**
 * Slim TERA slider: the Material 3 Slider handles gestures and range, with a custom
 * thumb and rail drawn on top.
 */
@Composable
fun TeraSlimSlider(value: Float, onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier, enabled: Boolean = true,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    onValueChangeFinished: (() -> Unit)? = null,
    accent: Color = teraRailOnText, muted: Color = teraRailInk) {
    // Keep the value passed to the Slider inside the current range.
    val safe = value.coerceIn(valueRange.start, valueRange.endInclusive)
    // Only the displayed value is clamped; onValueChange is passed through unchanged, so the
    // caller still holds the unclamped value.
    Slider(
        value = safe, onValueChange = onValueChange, enabled = enabled,
        valueRange = valueRange,
        onValueChangeFinished = onValueChangeFinished,
        // At least 48dp tall.
        modifier = modifier.heightIn(min = 48.dp),
        thumb = {
            Box(
                Modifier.width(9.dp).height(19.dp)
                    .background(if (enabled) accent else muted, RoundedCornerShape(2.dp))
            )
        },
        track = { state ->
            // Muted rail across the full width, filled up to the current value.
            val rail: DrawScope.() -> Unit = remember(state, muted, enabled, accent) { {
                val y = size.height / 2f
                // The floor prevents dividing by zero on a single-point range such as 5f..5f,
                // where the fill fraction then comes out as 0.
                val span = (state.valueRange.endInclusive - state.valueRange.start).coerceAtLeast(.0001f)
                // Fill fraction: a range of 0..10 with value 2.5 gives 0.25, so the fill reaches a
                // quarter of the width.
                val pct = ((state.value - state.valueRange.start) / span).coerceIn(0f, 1f)
                drawLine(muted, Offset(0f, y), Offset(size.width, y), strokeWidth = 2.dp.toPx())
                if (pct > 0f) {
                    // Drawn after the base rail and slightly thicker so it covers it; when
                    // disabled it uses the muted colour and blends into the rail.
                    drawLine(if (enabled) accent else muted, Offset(0f, y),
                        Offset(size.width * pct, y), strokeWidth = 2.5f.dp.toPx())
                }
            } }
            Canvas(Modifier.fillMaxWidth().height(4.dp), rail)
        }
    )
}
