/*
 * Draws one playlist tile of a lazy grid from caller-owned state holders for selection, drag,
 * blink, merge arming, long press and drag group. invoke turns the grid index into a playlist id
 * and derives selected, dragging and active flags. From those flags it builds the modifier chain
 * (placement animation, z-order, height, rails, click semantics), the title color and the optional
 * move icon. It must run inside the grid's item scope, which supplies animateItem.
 */
package com.talvavel.breakmonster

import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

/**
 * Grid tile for one playlist of the picker, looked up by its index in [items].
 */
class TeraPlaylistPickerItem(
    private val items: List<Int>,
    private val activePlaylist: Int?,
    private val tablet: Boolean,
    private val shown: List<Int>,
    private val tileColumns: Int,
    private val onOpen: (Int) -> Unit,
    private val indices: List<Int>,
    private val pinned: Set<Int>,
    private val selectedState: MutableState<Set<Int>>,
    private val draggingState: MutableState<Int?>,
    private val blinkState: State<Float>,
    private val mergeArmedState: MutableState<Boolean>,
    private val longPressedPlaylistState: MutableState<Int?>,
    private val nameFor: (Int) -> String,
    private val dragGroupState: MutableState<Set<Int>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // index must lie within items; the id, not the index, keys the remembered values below.
        val playlistId = items[index]
        // A new interaction source is made when a different id lands in this slot, so a press does
        // not carry over to another playlist.
        val interactionSource = remember(playlistId) { MutableInteractionSource() }
        val pressed by interactionSource.collectIsPressedAsState()
        val selected: Boolean = selectedState.value.contains(playlistId)
        val dragging: Int? = draggingState.value
        val draggingThis: Boolean = dragging != null && dragging == playlistId
        // && binds tighter than ||, so the tile is active when selected or when it matches a
        // non-null activePlaylist.
        val activeSource: Boolean = selected || activePlaylist != null && playlistId == activePlaylist

        // Selected tiles are drawn above the others while a drag is running.
        val tileModifier: Modifier =
            with(scope) { Modifier.testTag("playlist-tile-" + playlistId).animateItem(placementSpec = tween(220)) }
                .zIndex(if (selected && draggingState.value != null) 1f else 0f)
                .fillMaxWidth().heightIn(min = if (tablet) 76.dp else 48.dp)

        // True for the last tile of a grid row and for the last tile of the list.
        val lastBitmapRow = run {
            // An id missing from shown gives cell -1, and (-1 + 1) % tileColumns is 0, so it also
            // counts as a row end. With 3 columns, cell 2 gives 3 % 3 = 0 and ends its row; cell 4
            // gives 2 and counts only if it is the last shown id.
            val cell = shown.indexOf(playlistId)
            when {
                (cell + 1) % tileColumns == 0 -> true
                else -> {
                    val last = shown.lastOrNull()
                    last != null && playlistId == last
                }
            }
        }
        // The blink alpha drives the rails only while the tile is selected and no drag runs;
        // otherwise it stays at 1.
        val rails: Modifier = tileModifier.teraRails(on = activeSource, pressed = pressed, blinkAlpha = if (selected && draggingState.value == null) blinkState.value else 1f, fillTint = teraSlimPlaylist, rightRail = lastBitmapRow)

        // Rebuilt only when onOpen, indices, pinned or the id changes; the three state holders go
        // in as holders, not as their current values.
        val semanticsAction = remember(onOpen, indices, pinned, playlistId) { PlaylistClickSemantics(playlistId, onOpen, indices, pinned, selectedState, mergeArmedState, longPressedPlaylistState) }
        val horizontalGap = if (tablet) 12.dp else 8.dp
        val verticalGap = if (tablet) 10.dp else 4.dp
        Box(modifier = rails.semantics(properties = semanticsAction).padding(horizontal = horizontalGap, vertical = verticalGap), contentAlignment = Alignment.Center) {
            Text(text = TeraVisibleTitle.clean(nameFor(playlistId)), color = run {
                when {
                    // First match wins: during a drag, selected tiles in the drag group dim to
                    // 0.38 alpha, other selected tiles blink with blinkState, and active
                    // unselected tiles turn green.
                    selected && draggingState.value != null && dragGroupState.value.contains(playlistId) -> Color(0xFFFFD76A).copy(alpha = 0.38f)
                    selected -> Color(0xFFFFD76A).copy(alpha = blinkState.value)
                    activeSource -> Color(0xFF66DB93)
                    else -> Color.White
                }
            }, fontSize = if (tablet) 18.sp else 12.sp, fontWeight = if (activeSource) FontWeight.Bold else FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = if (tablet) 2 else 3)
            // The long-pressed selected tile shows the move cross, stronger while it is being dragged.
            if (longPressedPlaylistState.value != null && playlistId == longPressedPlaylistState.value && selected)
                // Alpha is 0.64 while this tile is the one being dragged, 0.43 otherwise.
                TeraIcon("MOVE_CROSS", if (draggingThis) Color(0xFFE8F3E9).copy(alpha = 0.64f) else Color(0xFFE8F3E9).copy(alpha = 0.43f), "Hold and move playlist group", 36.dp)
        }
    }
}
