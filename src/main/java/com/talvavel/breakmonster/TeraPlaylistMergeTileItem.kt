/*
 * Adds one grid tile per entry to a playlist-merge grid. Each tile shows its cleaned name and
 * passes highlight state to teraRails. The source tile is always highlighted, and the hovered tile
 * is highlighted only while a drag is active. Highlighted tiles get a blinking gold bold title.
 * Whether a tile closes its right rail depends on its position in indices and on tileColumns, so
 * indices should follow the grid's row order.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal fun LazyGridScope.teraPlaylistMergeTileItems(
    entries: List<Int>,
    source: Int,
    tablet: Boolean,
    indices: List<Int>,
    tileColumns: Int,
    dragging: MutableState<Boolean>,
    hovered: MutableState<Int?>,
    blink: State<Float>,
    nameFor: (Int) -> String
) {
    // Example: with tileColumns 3 and indices [4, 7, 9, 2], tile 9 sits at position 2, and (2 + 1)
    // % 3 == 0 closes its row. Tile 2 is last, so it closes too. An entry missing from indices
    // gets indexOf -1, which gives 0 and also a right rail.
    items(entries) { index ->
        val isSource = index == source
        // Hover only counts during a drag, so a stale hovered value has no effect once dragging is
        // false.
        val isHover = dragging.value &&
            hovered.value == index
        Box(
            modifier = Modifier
                .testTag("playlist-merge-tile-$index")
                .fillMaxWidth()
                .heightIn(min = if (tablet) 76.dp else 68.dp)
                .teraRails(
                    on = isHover || isSource,
                    blinkAlpha = if (isHover || isSource) {
                        // Only highlighted tiles follow the blink animation; the others stay fully
                        // opaque.
                        blink.value
                    } else {
                        1f
                    },
                    fillTint = teraSlimPlaylist,
                    // Closes the rail at the end of each row and after the last tile
                    rightRail = (indices.indexOf(index) + 1) % tileColumns == 0 ||
                        indices.lastOrNull() == index
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                TeraVisibleTitle.clean(nameFor(index)),
                color = if (isHover || isSource) {
                    // The gold text fades in step with the same blink value used for the rails.
                    Color(0xFFFFD76A).copy(alpha = blink.value)
                } else {
                    Color.White
                },
                fontSize = if (tablet) 18.sp else 16.sp,
                fontWeight = if (isHover || isSource) {
                    FontWeight.Bold
                } else {
                    FontWeight.Medium
                },
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
