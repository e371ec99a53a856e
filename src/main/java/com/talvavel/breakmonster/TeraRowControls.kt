/*
 * Draws a five-pointed gold star on a Canvas and wraps it in two icon-button toggles. The queue
 * toggle depends entirely on the caller's selected flag and onToggle callback. The radio toggle
 * reads and writes a RadioFavoritesStore itself. Both buttons show the opposite fill while
 * pressed, so a press previews the state a tap will produce. The radio toggle also keeps a
 * short-lived optimistic value, so the star flips at once before the store reports the change.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

private val QueueGold = Color(0xFFFFBE46)

@Composable
private fun TeraGoldStar(selected: Boolean) {
    val compact = LocalConfiguration.current.smallestScreenWidthDp < 600
    Canvas(modifier = Modifier.size(if (compact) 22.dp else 30.dp)) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val outerRadius = size.minDimension * 0.46f
        val innerRadius = outerRadius * 0.45f
        val path = Path()
        // Ten vertices alternate between the outer and inner radius, stepping PI/5 (36°) from
        // -PI/2 so vertex 0 is the top point; for example, i=1 sits at -54° on the inner ring.
        for (i in 0 until 10) {
            val radius = if (i % 2 == 0) outerRadius else innerRadius
            val angle = -PI / 2 + i * PI / 5
            val x = cx + (cos(angle) * radius).toFloat()
            val y = cy + (sin(angle) * radius).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        // A selected star is filled solid, while an unselected one is drawn only as an outline at
        // 85% alpha.
        if (selected) {
            drawPath(path, QueueGold)
        } else {
            drawPath(
                path = path,
                color = QueueGold.copy(alpha = 0.85f),
                style = Stroke(width = 1.35.dp.toPx())
            )
        }
    }
}

/** Gold star toggle for adding a title to or removing it from the queue. */
@Composable
fun TeraQueueStar(
    title: String,
    selected: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val pressVisual = if (pressed) !selected else selected
    val compact = LocalConfiguration.current.smallestScreenWidthDp < 600
    IconButton(
        onClick = { onToggle(!selected) },
        modifier = Modifier
            .size(if (compact) 32.dp else 48.dp)
            .semantics {
                contentDescription = if (selected) {
                    "Remove from QUEUE: $title"
                } else {
                    "Add to QUEUE: $title"
                }
            },
        interactionSource = interaction
    ) {
        TeraGoldStar(pressVisual)
    }
}

/** Gold star toggle for saving or removing a radio favorite. */
@Composable
fun TeraRadioStar(
    station: RadioStation,
    store: RadioFavoritesStore,
) {
    val persisted = store.contains(station.url)
    // Keyed on the URL, so a different station starts with no optimistic value; null means the
    // star follows the store.
    var immediate by remember(station.url) { mutableStateOf<Boolean?>(null) }
    val selected = immediate ?: persisted
    val interaction = remember(station.url) { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Drop the optimistic value once the store agrees, or after a timeout.
    LaunchedEffect(persisted, immediate) {
        val pending = immediate ?: return@LaunchedEffect
        if (persisted == pending) {
            immediate = null
            return@LaunchedEffect
        }
        // If the store never matches, the star falls back to the persisted value after four
        // seconds.
        delay(4000)
        immediate = null
    }

    IconButton(
        onClick = {
            val target = !selected
            immediate = target
            if (selected) store.remove(station.url) else store.add(station)
        },
        modifier = Modifier
            .size(48.dp)
            .semantics {
                contentDescription = if (selected) {
                    "Remove radio favorite: ${station.name}"
                } else {
                    "Save radio favorite: ${station.name}"
                }
            },
        interactionSource = interaction
    ) {
        TeraGoldStar(if (pressed) !selected else selected)
    }
}
