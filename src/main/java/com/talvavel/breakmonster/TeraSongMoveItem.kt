/*
 * Draws one tile of a drop-target grid and records its bounds in the controller's targetBounds, so
 * that drag hit-testing can locate it. A tile hovered by the drag is highlighted, blinks and shows
 * bold gold text. The tile keyed -1 acts as a cancel button that calls onCancel when clicked.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class TeraSongMoveItem(
    private val items: List<Int>,
    private val controller: TeraSongMoveController,
    private val drag: TeraSongMoveDrag,
    private val tablet: Boolean,
    private val targetTiles: List<Int>,
    private val tileColumns: Int,
    private val onCancel: () -> Unit,
    private val blink: State<Float>,
    private val nameFor: (Int) -> String,
) {
@Composable operator fun invoke(scope: LazyGridItemScope, index: Int) {
val tile = items[index]
// Removes this tile's rectangle when the tile leaves composition or its value changes, so that
// stale bounds are dropped from targetBounds.
DisposableEffect(tile) { onDispose { controller.targetBounds.remove(tile) } }
val drop = drag.hoveredDestination == tile
// -1 marks the cancel tile
val cancel = tile == -1
// The right rail goes on the last tile of each row and on the last tile overall. With targetTiles
// [4,7,9] and two columns, tile 7 has (1+1)%2==0, and tile 9 is the last tile.
Box(
Modifier
.fillMaxWidth()
.heightIn(min = if (tablet) 70.dp else 62.dp)
.onGloballyPositioned { controller.targetBounds[tile] = it.boundsInRoot() }
.teraRails(
on = drop,
fillTint = teraSlimPlaylist,
rightRail = (targetTiles.indexOf(tile) + 1) % tileColumns == 0 || targetTiles.lastOrNull() == tile,
blinkAlpha = if (drop) blink.value else 1f,
)
.then(if (cancel) Modifier.clickable(onClick = onCancel) else Modifier)
.padding(horizontal = 10.dp, vertical = 8.dp),
contentAlignment = Alignment.Center,
) {
// The cancel label is solid gold, a hovered tile's label is gold faded by the blink value, and all
// other labels are white.
Text(
if (cancel) "CANCEL" else TeraVisibleTitle.clean(nameFor(tile)),
color = when { drop -> Color(0xFFFFD76A).copy(alpha = blink.value); cancel -> Color(0xFFFFD76A); else -> Color.White },
fontSize = if (tablet) 18.sp else 16.sp,
fontWeight = if (drop) FontWeight.Bold else FontWeight.Medium,
overflow = TextOverflow.Ellipsis,
maxLines = 2,
)
}
}
}
