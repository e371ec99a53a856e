package com.talvavel.breakmonster

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One song, station or folder row. Tap plays (or toggles selection), long press opens the
 * selection, the star queues, a swipe right removes (the whole selection when this row is
 * selected) and a swipe left adds to a playlist. With a move controller a long-press drag reorders the row
 * or, in selection mode, the selection. A row pending removal shows blank until its undo ends.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TalvavelSongRow(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leading: String = "♫",
    number: Int = 0,
    queued: Boolean = false,
    onStar: ((Boolean) -> Unit)? = null,
    onQuickAdd: (() -> Unit)? = null,
    onRemove: (() -> Unit)? = null,
    swipeEnabled: Boolean = true,
    onSwipe: (() -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
    moveController: TeraSongMoveController? = null,
    moveSource: Int = 0,
    moveIndex: Int = 0,
    moveCount: Int = 0,
    uri: String = "",
    onMoveDrop: (Boolean) -> Unit = {},
    playing: Boolean = false,
    selectionMode: Boolean = false,
    selected: Boolean = false,
    selection: List<BreakPlaylistEntry> = emptyList(),
    onBatchDrop: (Boolean) -> Unit = {},
    onBatchRemove: () -> Unit = {},
    pendingRemoval: Boolean = false,
    undoBlankFlash: Boolean = false,
    batchSwipeReveal: Float = 0f,
    onBatchSwipeReveal: (Float) -> Unit = {},
    entry: BreakPlaylistEntry? = null,
    onDrop: ((Int) -> Unit)? = null,
    artUri: String = "",
    hiRes: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
    subtitle: String = "",
) {
    // Removed rows keep their slot, blank, while the undo runs; the flash pulses it.
    if (pendingRemoval) {
        Box(modifier.fillMaxWidth().heightIn(min = 48.dp).background(TeraSurface.copy(alpha = if (undoBlankFlash) .55f else .2f)))
        return
    }
    val batchRow = selectionMode && selected
    var swipe by remember(uri, title) { mutableFloatStateOf(0f) }
    val latestSwipe = rememberUpdatedState(onSwipe)
    val latestRemove = rememberUpdatedState(if (batchRow) onBatchRemove else onRemove)
    val latestReveal = rememberUpdatedState(onBatchSwipeReveal)
    val moveKey = uri.ifEmpty { title }
    // The release that ends a hold which opened the selection is no tap.
    var held by remember(uri, title) { mutableStateOf(false) }
    val moving = when {
        moveController == null -> Modifier
        selectionMode && selection.isNotEmpty() -> Modifier.teraBatchSongMove(moveKey, moveSource, title, moveIndex, moveCount, selection, moveController, onBatchDrop)
        else -> Modifier.teraSmoothSongMove(moveKey, moveSource, title, moveIndex, moveCount, moveController, { cancelled ->
            // A drop on a playlist tile goes to onDrop with that playlist; any other end reorders.
            val destination = if (onDrop != null && moveController.drag?.choosingPlaylist == true) moveController.finishDestination(cancelled) else null
            if (destination != null) onDrop?.invoke(destination) else onMoveDrop(!cancelled)
        }, if (selectionMode) null else onLongPress?.let { press -> { held = true; press() } })
    }
    val swiping = if (!swipeEnabled || (onSwipe == null && onRemove == null && !batchRow)) Modifier else Modifier.pointerInput(uri, batchRow) {
        // The first movement decides (TeraSongSwipePolicy): a rightward swipe removes when released at
        // least 67% across (TeraSongGestureDecision), so coming back left first cancels; a leftward
        // swipe past a quarter of the row adds to a playlist.
        var removing: Boolean? = null
        detectHorizontalDragGestures(
            onDragStart = { removing = null },
            onDragEnd = {
                if (removing == true && TeraSongGestureDecision.removeAtRelease(swipe, size.width.toFloat())) latestRemove.value?.invoke()
                else if (removing == false && swipe < -size.width / 4f) latestSwipe.value?.invoke()
                swipe = 0f
                if (batchRow) latestReveal.value(0f)
            },
            onDragCancel = { swipe = 0f; if (batchRow) latestReveal.value(0f) }
        ) { change, dx ->
            change.consume()
            if (removing == null) removing = TeraSongSwipePolicy.initial(dx, change.position.y - change.previousPosition.y) == TeraSongSwipeAction.REMOVE
            swipe += dx
            if (batchRow) latestReveal.value(swipe)
        }
    }
    val shift = if (batchRow) batchSwipeReveal else swipe
    Row(
        modifier
            .testTag("song-row")
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .graphicsLayer { translationX = shift }
            .then(moving)
            .then(swiping)
            .background(if (selected) TeraChromeNavigation else if (playing) TeraChromeHeader else TeraBackground)
            .combinedClickable(onLongClick = if (moveController == null) onLongPress else null, onClick = { if (held) held = false else onClick() })
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val ink = if (playing) TeraChromeGold else TeraText
        Text(leading, color = if (hiRes) TeraChromeUnderline else ink, fontSize = 16.sp, modifier = Modifier.width(22.dp))
        if (number > 0) Text("$number", color = TeraRailOffText, fontSize = 13.sp, modifier = Modifier.width(34.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = ink,
                fontSize = 15.sp,
                fontWeight = if (playing) FontWeight.Bold else FontWeight.Normal,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            if (subtitle.isNotEmpty()) Text(subtitle, color = TeraRailOffText, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        trailing?.invoke()
        if (onQuickAdd != null && !selectionMode) {
            Box(Modifier.clickable(onClick = onQuickAdd).padding(6.dp)) { TeraIcon("ADD", TeraRailOffText, AppLanguage.text("ADD"), 22.dp) }
        }
        if (onStar != null) TeraQueueStar(title, queued, onStar)
    }
}
