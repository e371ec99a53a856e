package com.talvavel.breakmonster

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.IntSize

/**
 * Drags the [source] item of the merge picker grid. A press inside the source item starts the
 * drag; the finger position and the hovered destination are tracked on every event, and releasing
 * over a destination calls [drop] with the source and that destination. The drag state is reset
 * however the gesture ends.
 */
internal suspend fun AwaitPointerEventScope
    .teraPlaylistDragGesture(
    grid: LazyGridState,
    source: Int,
    sourceSize: androidx.compose.runtime.MutableState<IntSize>,
    finger: androidx.compose.runtime.MutableState<Offset?>,
    dragging: androidx.compose.runtime.MutableState<Boolean>,
    hovered: androidx.compose.runtime.MutableState<Int?>,
    indices: List<Int>,
    drop: State<(Int, Int) -> Unit>,
) {
    // Initial pass, ignoring earlier consumption, so the press is seen before child items can
    // claim it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // No drag starts while the source item is scrolled out of view.
    val grabbedItem = grid.layoutInfo.visibleItemsInfo.firstOrNull {
        it.key == source
    } ?: return
    val inBounds = down.position.x >= grabbedItem.offset.x &&
        down.position.x <= grabbedItem.offset.x + grabbedItem.size.width &&
        down.position.y >= grabbedItem.offset.y &&
        down.position.y <= grabbedItem.offset.y + grabbedItem.size.height
    if (!inBounds) return
    // Consumed only when the press lands on the source item; other presses pass through.
    down.consume()

    sourceSize.value = grabbedItem.size
    finger.value = down.position
    dragging.value = true
    hovered.value = null
    try {
        // Follow the pointer that started the drag until it lifts or disappears.
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // Ends without a drop if the starting pointer is no longer reported.
            val liveChange = event.changes.firstOrNull { it.id == down.id } ?: break
            liveChange.consume()
            finger.value = liveChange.position
            val target = destinationAt(grid, source, indices, liveChange.position)
            hovered.value = target
            // Hover is updated from the release event too, so the drop uses the destination under
            // the lift point; none means no drop.
            if (!liveChange.pressed) {
                target?.let { drop.value(source, it) }
                break
            }
        }
    } finally {
        dragging.value = false
        finger.value = null
        hovered.value = null
    }
}

/** The destination under [position] in the merge grid: an Int key in [indices] other than [source]. */
private fun destinationAt(grid: LazyGridState, source: Int, indices: List<Int>, position: Offset): Int? =
    grid.layoutInfo.visibleItemsInfo.firstOrNull { item ->
        position.x >= item.offset.x && position.x <= item.offset.x + item.size.width &&
            position.y >= item.offset.y && position.y <= item.offset.y + item.size.height
    }?.key?.let { it as? Int }?.takeIf { it != source && it in indices }
