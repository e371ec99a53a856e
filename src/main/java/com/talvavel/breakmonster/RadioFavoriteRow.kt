/*
 * Each row is built from shared list data, stores and mutable states, then invoked once per
 * lazy-list index to emit one station's row. Drag state is shared by all rows through
 * draggingFavoriteUrl and draggingFavoriteOffsetY: favoriteDragGesture writes them, and whichever
 * row's url matches is lifted, scaled and tinted gold. The title and star hand their clicks to
 * PlayAndCloseAction and RemoveFavoriteAction.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.CoroutineScope

// Item content for one station in the radio hub's favorites list: drag to reorder, tap to play, star to remove.
class RadioFavoriteRow(
  private val items: List<RadioStation>,
  private val gold: Color,
  private val favoritesListState: LazyListState,
  private val favorites: RadioFavoritesStore,
  private val scope: CoroutineScope,
  private val draggingFavoriteUrl: MutableState<String?>,
  private val draggingFavoriteOffsetY: MutableFloatState,
  private val lastFavoritesAutoScrollAt: MutableLongState,
  private val onPlay: (RadioStation) -> Unit,
  private val onClose: () -> Unit,
  private val rowFont: TextUnit,
  private val pendingRemoval: MutableState<RadioStation?>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope, index: Int) {
    // The index must lie within items, so the lazy list has to be sized from this same list; an
    // out-of-range index throws.
    val s = items[index]
    // Dragging is matched by url, so two stations sharing a url would both render as dragged.
    val isDragging = draggingFavoriteUrl.value == s.url
    val rowHeight = 48.dp
    Row(
      Modifier
        .fillMaxWidth()
        .heightIn(min = rowHeight)
        .teraRails()
        .graphicsLayer {
          // Moving the row only in the graphics layer leaves the list layout untouched, so
          // neighbours keep their slots while this row follows the finger.
          translationY = if (isDragging) draggingFavoriteOffsetY.floatValue else 0f
          // A 1.5% enlargement, e.g. a 48dp row drawn about 48.7dp tall, marks the lifted row.
          scaleX = if (isDragging) 1.015f else 1f
          scaleY = if (isDragging) 1.015f else 1f
        }
        .zIndex(if (isDragging) 1f else 0f)
        .background(if (isDragging) gold.copy(alpha = 0.23f) else Color.Transparent)
        .pointerInput(
          s.url,
        ) {
          // Keying pointerInput on the url restarts the gesture when this slot shows a different
          // station after a reorder, so it never drags a stale one.
          favoriteDragGesture(
            s,
            draggingFavoriteUrl,
            draggingFavoriteOffsetY,
            favoritesListState,
            favorites,
            scope,
            lastFavoritesAutoScrollAt,
          )
        }
        .padding(horizontal = 6.dp, vertical = 2.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      RadioStationBadge(
        modifier = Modifier.size(28.dp),
        url = s.url,
        candidate = s.flacCandidate,
      )
      // Weight 1f gives the title all width left after the 28dp badge and 48dp star.
      Text(
        TeraVisibleTitle.clean(s.name),
        color = Color.White,
        fontSize = rowFont,
        modifier = Modifier
          .weight(1f)
          .heightIn(min = rowHeight)
          .clickable(onClick = PlayAndCloseAction(onPlay, s, onClose))
          .padding(8.dp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
      )
      // The star is square at rowHeight, matching the row's minimum height.
      TeraRailButton(
        label = "\u2605",
        onClick = RemoveFavoriteAction(s, pendingRemoval),
        modifier = Modifier
          .width(rowHeight)
          .height(rowHeight),
        textSize = 26.sp,
        ink = gold,
        maxLines = 1,
      )
    }
  }
}
