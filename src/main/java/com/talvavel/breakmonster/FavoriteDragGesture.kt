/*
 * Reorders favorites when a row is dragged after a long press. Drag start, end and cancel set or
 * clear the shared dragged-url and vertical-offset states. Each drag event adds the vertical delta
 * to the offset and finds the visible row whose centre is nearest the dragged row's centre. Once
 * the dragged centre passes that row's centre, the store is asked to move the station next to it.
 * Near either viewport edge, a launched coroutine scrolls the list, throttled by a shared
 * timestamp.
 */
package com.talvavel.breakmonster

import android.os.SystemClock
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The station's url must equal its row's LazyColumn key; otherwise draggedItem is never found and
 * the drag neither reorders nor scrolls.
 */
internal suspend fun PointerInputScope.favoriteDragGesture(
    station: RadioStation,
    draggingFavoriteUrl: MutableState<String?>,
    draggingFavoriteOffsetY: MutableFloatState,
    favoritesListState: LazyListState,
    favorites: RadioFavoritesStore,
    coroutineScope: CoroutineScope,
    lastFavoritesAutoScrollAt: MutableLongState,
) {
    // Blocks a second move past the same neighbour in the same direction in a row; cleared when a
    // drag starts.
    var lastTarget: String? = null
    // Together with lastTarget, this still allows passing the same neighbour again in the opposite
    // direction.
    var lastTargetBefore = false
    detectDragGesturesAfterLongPress(
        onDragStart = {
            lastTarget = null
            draggingFavoriteUrl.value = station.url
            draggingFavoriteOffsetY.floatValue = 0f
        },
        onDragEnd = {
            draggingFavoriteUrl.value = null
            draggingFavoriteOffsetY.floatValue = 0f
        },
        onDragCancel = {
            draggingFavoriteUrl.value = null
            draggingFavoriteOffsetY.floatValue = 0f
        },
        onDrag = { change, dragAmount ->
            change.consume()
            draggingFavoriteOffsetY.floatValue = draggingFavoriteOffsetY.floatValue + dragAmount.y
            val layoutInfo = favoritesListState.layoutInfo
            val draggedItem = layoutInfo.visibleItemsInfo
                .firstOrNull { it.key == station.url }
            if (draggedItem != null) {
                // Centre of the dragged row: its laid-out offset, plus the accumulated finger
                // delta, plus half its height. For example, offset 200, delta 30 and size 80 give
                // 270.
                val dragCenter = draggedItem.offset +
                    draggingFavoriteOffsetY.floatValue +
                    draggedItem.size / 2f
                // Only rows with String keys are candidates, so rows keyed by other types are
                // never swapped with.
                val target = layoutInfo.visibleItemsInfo
                    .filter { it.key is String && it.key != station.url }
                    .minByOrNull { abs(dragCenter - (it.offset + it.size / 2f)) }
                val targetUrl = target?.key as? String
                if (target != null &&
                    targetUrl != null
                ) {
                    // A lower index means the neighbour is above, and !targetBefore becomes
                    // moveRelative's third argument.
                    val targetBefore = target.index < draggedItem.index
                    // For example, a neighbour above at offset 100 with size 80 has its centre at
                    // 140, so a drag centre of 139 counts as crossed.
                    val crossed = if (targetBefore) {
                        dragCenter < target.offset + target.size / 2f
                    } else {
                        dragCenter > target.offset + target.size / 2f
                    }
                    if (crossed && (targetUrl != lastTarget || targetBefore != lastTargetBefore)) {
                        if (favorites.moveRelative(station.url, targetUrl, !targetBefore)) {
                            // The dragged row's slot moves by the neighbour's height, so the
                            // offset is adjusted by that height to keep the row under the finger:
                            // added when moving up, subtracted when moving down.
                            draggingFavoriteOffsetY.floatValue =
                                draggingFavoriteOffsetY.floatValue +
                                    if (targetBefore) target.size.toFloat() else -target.size.toFloat()
                            // These are recorded only when the store reports a move, so a refused
                            // move is retried on the next event.
                            lastTarget = targetUrl
                            lastTargetBefore = targetBefore
                        }
                    }
                }

                // Auto-scroll while the dragged item is near either edge of the viewport
                val edgePx = 56.dp.toPx()
                // Each edge scroll fires at most once per 70 ms, using the timestamp shared
                // through lastFavoritesAutoScrollAt.
                val autoScrollNow = SystemClock.elapsedRealtime()
                if (autoScrollNow - lastFavoritesAutoScrollAt.longValue > 70 &&
                    dragCenter < layoutInfo.viewportStartOffset + edgePx
                ) {
                    lastFavoritesAutoScrollAt.longValue = autoScrollNow
                    coroutineScope.launch {
                        // Steps up one item and keeps the current in-item offset; at index 0 the
                        // index stays 0.
                        favoritesListState.scrollToItem(
                            (favoritesListState.firstVisibleItemIndex - 1).coerceAtLeast(0),
                            favoritesListState.firstVisibleItemScrollOffset,
                        )
                    }
                } else if (autoScrollNow - lastFavoritesAutoScrollAt.longValue > 70 &&
                    dragCenter > layoutInfo.viewportEndOffset - edgePx
                ) {
                    lastFavoritesAutoScrollAt.longValue = autoScrollNow
                    coroutineScope.launch {
                        // Downward scrolling moves a fixed 24 px per tick instead of one item.
                        favoritesListState.scrollBy(24f)
                    }
                }
            }
        },
    )
}
