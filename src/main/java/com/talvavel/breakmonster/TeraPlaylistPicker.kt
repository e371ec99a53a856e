/*
 * Draws a full-screen playlist picker: a header bar, a lazy grid of playlist tiles followed by a
 * "new playlist" tile, a floating badge while dragging, and a footer of bulk actions while a
 * selection is open. TeraPlaylistPicker keeps all its state in remembered variables: the selected
 * keys, a merge-mode flag and the drag state (held key, dragged batch, baseline order and preview
 * order). A tap opens a playlist or toggles its selection. A long press starts a drag that
 * rebuilds the preview order from the baseline as the finger moves, while an effect loop
 * auto-scrolls near the grid edges; on release the new order goes to onSave. Footer actions pass
 * the selection through TeraPlaylistSmartSelection before calling onMerge, onDelete, onRename or
 * onBackup, and small private composables draw the header tools and footer buttons, plus a public
 * strip showing a delete countdown with undo.
 */
package com.talvavel.breakmonster

import android.os.SystemClock
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * indices is the shown order of playlist keys. Keys in pinned cannot be clicked or dragged, and
 * hit tests skip them as drop targets. anchor is compared as a position in the visible list, and
 * every tile in that position's grid row pulses.
 */
@Composable
internal fun TeraPlaylistPicker(
    indices: List<Int>,
    nameFor: (Int) -> String,
    onOpen: (Int) -> Unit,
    onClose: () -> Unit,
    onImport: () -> Unit,
    pinned: Set<Int> = emptySet(),
    onSave: (List<Int>) -> Unit = {},
    onCreate: () -> Unit = {},
    modifier: Modifier = Modifier,
    anchor: Int? = null,
    onMerge: (List<Int>) -> Unit = {},
    onRename: (Int) -> Unit = {},
    onDelete: (List<Int>) -> Unit = {},
    onBackup: (Set<Int>) -> Unit = {},
    countFor: (Set<Int>) -> Int = { 0 }
) {
    // Merge mode: switches the footer to merge controls, blocks new long-press drags and disables
    // the new-playlist tile.
    var mergeArmed by remember { mutableStateOf(false) }
    // Keys of the currently selected playlists; the indices/pinned effect below prunes this set to
    // orderable keys whenever either input changes.
    var selected by remember { mutableStateOf(emptySet<Int>()) }
    var showInfo by remember { mutableStateOf(false) }
    // Extra highlighted tile. It is set by a held tile's click or by select-all, and cleared when
    // that tile is deselected by a tap or stops being orderable.
    var longPressedPlaylist by remember { mutableStateOf<Int?>(null) }
    // Key of the tile held by the active drag, or null when no drag runs. A non-null value
    // switches the grid to the preview order, disables user scrolling and starts the auto-scroll
    // loop.
    var dragging by remember { mutableStateOf<Int?>(null) }
    // Set copy of dragBatch, used for quick membership tests in hit testing and tile highlighting.
    var dragGroup by remember { mutableStateOf(emptySet<Int>()) }
    // Dragged keys in their preview order, shown by the floating badge.
    var dragBatch by remember { mutableStateOf(emptyList<Int>()) }
    // Order at drag start; every reorder is recomputed from this baseline rather than from the
    // last preview, so repeated hovering does not stack moves.
    var dragBaseline by remember { mutableStateOf(emptyList<Int>()) }
    // Order shown while dragging; it returns to indices when the drag finishes or when indices
    // change with no drag running.
    var preview by remember { mutableStateOf(indices) }
    val visible = if (dragging != null) preview else indices
    // Keys the user may select; the selection count, select-all check and info dialog use this
    // list rather than indices.
    val orderable = TeraPlaylistSmartSelection.editable(indices, pinned)
    // Current pointer position in the grid's coordinates during a drag, read by the auto-scroll
    // loop and used to place the badge.
    var finger by remember { mutableStateOf<Offset?>(null) }
    var dragOrigin by remember { mutableStateOf(Offset.Zero) }
    // Uptime of the last accepted reorder. It resets to 0 at drag start, so the first move over
    // another tile is never throttled.
    var lastMoveMs by remember { mutableLongStateOf(0L) }
    val grid = rememberLazyGridState()
    // These updated-state holders let finishDrag, called from a gesture coroutine that may have
    // started several compositions earlier, still reach the newest onSave and indices.
    val latestOnSave by rememberUpdatedState(onSave)
    val latestIndices by rememberUpdatedState(indices)
    // Height of the band at the top and bottom of the grid where a held finger triggers
    // auto-scroll.
    val edgePx = with(LocalDensity.current) { 56.dp.toPx() }
    val tablet = LocalConfiguration.current.smallestScreenWidthDp >= 600
    // Phones always get one column. On tablets, for example, screenWidthDp 1000 gives (1000 - 24)
    // / 190 = 5 columns, and a very narrow width still gives at least 1.
    val columnCount = if (!tablet) 1 else ((LocalConfiguration.current.screenWidthDp - 24) / 190).coerceAtLeast(1)
    // Oscillates between 0.30 and 0.90, 370 ms each way. Tiles apply it as alpha .25 + .75 *
    // pulse, so their alpha swings between 0.475 and 0.925.
    val pulse by rememberInfiniteTransition(label = "playlist-smart-selection-pulse").animateFloat(
        initialValue = .30f,
        targetValue = .90f,
        animationSpec = infiniteRepeatable(
            animation = tween(370),
            repeatMode = RepeatMode.Reverse
        ),
        label = "playlist-smart-selection"
    )

    // Fully leaves selection mode: clears the selection and highlight, exits merge mode and hides
    // the info dialog.
    fun cancelSelection() {
        selected = emptySet()
        mergeArmed = false
        longPressedPlaylist = null
        showInfo = false
    }

    // A tap opens the playlist unless a selection or merge is in progress, then it toggles selection.
    fun selectTap(index: Int) {
        if (selected.isEmpty() && !mergeArmed) {
            onOpen(index)
            return
        }
        // TeraPlaylistSmartSelection.toggle receives the full order and pinned keys along with the
        // tapped key, and its result replaces the whole selection.
        selected = TeraPlaylistSmartSelection.toggle(selected, index, indices, pinned)
        val pressedPlaylist = longPressedPlaylist
        // When the highlighted tile is tapped out of the selection, its highlight is dropped too,
        // so it does not stay lit on its own.
        if (pressedPlaylist != null && index == pressedPlaylist && index !in selected) {
            longPressedPlaylist = null
        }
    }

    // Ends a drag; the new order is saved only when requested and the move is complete.
    fun finishDrag(save: Boolean) {
        // Snapshots the preview before the state below is reset to the latest indices.
        val moved = preview.toList()
        val baseline = dragBaseline
        // A move counts only while a drag is active, the order actually changed and the helper
        // accepts the change relative to the baseline.
        val complete = dragging != null && moved != baseline &&
            TeraPlaylistSmartSelection.isCompleteMove(baseline, moved)
        // Clearing dragging restarts the auto-scroll effect, which then returns at once, so the
        // loop stops.
        dragging = null
        finger = null
        // save is the value returned by drag, which is false when the gesture was cancelled, so a
        // cancelled drag never reaches onSave.
        if (save && complete) latestOnSave(moved)
        dragGroup = emptySet()
        dragBatch = emptyList()
        dragBaseline = emptyList()
        // Goes back to the newest indices, which may already reflect the order just saved.
        preview = latestIndices
    }

    // Reorders the dragged group onto the playlist under the finger, throttled to one move per 95 ms.
    fun moveAt(point: Offset) {
        val current = dragging ?: return
        // Hit-tests the point against the laid-out tiles; a point over padding, a gap or empty
        // space ends the call without a move.
        val target = grid.layoutInfo.visibleItemsInfo.firstOrNull { info ->
            point.x >= info.offset.x &&
                point.x < info.offset.x + info.size.width &&
                point.y >= info.offset.y &&
                point.y < info.offset.y + info.size.height
        } ?: return
        // The new-playlist tile has a String key, so this cast rejects it as a drop target.
        val key = target.key as? Int ?: return
        // Hovering over the held tile, another member of the dragged group or a pinned playlist
        // produces no move.
        if (key == current || key in dragGroup || key in pinned) return
        val now = SystemClock.uptimeMillis()
        // Throttle example: with the last move at 1000 ms, a hover at 1050 ms is ignored and one
        // at 1095 ms is accepted.
        if (now - lastMoveMs < 95L) return
        // Rebuilds the whole order from the baseline with the group placed at the hovered key,
        // skipping pinned keys.
        val next = TeraPlaylistSmartSelection.reorderMultiple(dragBaseline, dragGroup, key, pinned)
        // The timestamp advances only when the order really changes, so hovering that produces the
        // same order does not delay the next real move.
        if (next != preview) {
            preview = next
            lastMoveMs = now
        }
    }

    // Runs whenever the list or the pinned set changes. It drops selected and highlighted keys
    // that are no longer orderable and leaves an ongoing drag's preview untouched.
    LaunchedEffect(indices, pinned) {
        selected = selected.intersect(orderable.toSet())
        if (longPressedPlaylist !in orderable) longPressedPlaylist = null
        if (dragging == null) preview = indices
    }
    // Auto-scroll loop for the length of one drag. It restarts on every change of dragging and
    // does nothing while dragging is null.
    LaunchedEffect(dragging) {
        if (dragging == null) return@LaunchedEffect
        // Halts any fling still running, so only this loop moves the grid during the drag.
        grid.stopScroll()
        while (isActive) {
            finger?.let { point ->
                val height = grid.layoutInfo.viewportSize.height.toFloat()
                // Speed rises linearly to 18 px per frame as the finger goes deeper into an edge
                // band. With edgePx 168 and point.y 42 the step is -(126 / 168) * 18 = -13.5. The
                // clamp caps speed when the finger leaves the viewport.
                val step = when {
                    point.y < edgePx ->
                        -((edgePx - point.y) / edgePx).coerceIn(0f, 1f) * 18f
                    point.y > height - edgePx ->
                        ((point.y - height + edgePx) / edgePx).coerceIn(0f, 1f) * 18f
                    else -> 0f
                }
                if (step != 0f) {
                    // After scrolling, a different tile lies under the still finger, so the drop
                    // target is checked again without waiting for pointer movement.
                    grid.scrollBy(step)
                    moveAt(point)
                }
            }
            // About one frame at 60 Hz. isActive turns false when dragging changes and the effect
            // is cancelled.
            delay(16)
        }
    }
    // The column stacks the header bar, the grid that takes the remaining height and, during
    // selection, the footer.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF0C1611))
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(if (tablet) 54.dp else 48.dp)
                .background(Color(0xFF151E19))
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Selection header: close, selected count, select-all toggle and info.
            if (selected.isNotEmpty() || mergeArmed) {
                TeraPlaylistSlimTool(
                    "CLOSE",
                    "Exit playlist selection",
                    "X"
                ) {
                    cancelSelection()
                }

                // Shows, for example, "2/7": selected keys over orderable keys.
                Text(
                    "${selected.size}/${orderable.size}",
                    color = Color(0xFFE6EFE7),
                    fontSize = 16.sp,
                    modifier = Modifier.padding(start = 6.dp)
                )

                Spacer(Modifier.weight(1f))

                // Checked against orderable, so pinned playlists never keep the select-all tool
                // from showing as active.
                val allSelected = selected.containsAll(orderable)
                TeraPlaylistSlimTool(
                    "SELECT_ALL",
                    "Select or deselect all playlists",
                    active = allSelected
                ) {
                    selected = TeraPlaylistSmartSelection.toggleAll(
                        selected,
                        indices,
                        pinned
                    )
                    // Highlights the first key of the new selection, or clears the highlight when
                    // select-all has emptied it.
                    longPressedPlaylist = selected.firstOrNull()
                }

                TeraPlaylistSlimTool(
                    "INFO",
                    "Number of selected playlists and song files"
                ) {
                    showInfo = true
                }
            } else {
                // Normal header: title, import button and a close button aligned right.
                Text(
                    AppLanguage.text("PLAYLISTS"),
                    Modifier.weight(1f),
                    Color(0xFF66DB93),
                    fontSize = if (tablet) 19.sp else 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The tile has its own interaction source so teraRails can draw the pressed state
                // while the default indication is off.
                val importSource = remember { MutableInteractionSource() }
                val importPressed by importSource.collectIsPressedAsState()
                Box(
                    Modifier
                        .width(if (tablet) 80.dp else 108.dp)
                        .fillMaxHeight()
                        .teraRails(
                            pressed = importPressed,
                            fillTint = teraSlimPlaylist
                        ).clickable(
                            importSource,
                            null,
                            role = Role.Button,
                            onClick = onImport
                        ).semantics { contentDescription = AppLanguage.text("Import playlist") },
                    contentAlignment = Alignment.Center
                ) {
                    TeraIcon("PLAYLIST_IMPORT", teraRailOffText, iconSize = 40.dp)
                }
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                    TeraRailButton(
                        "CLOSE \u2715",
                        onClose,
                        textSize = if (tablet) 14.sp else 11.sp,
                        minHeight = 48.dp,
                        horizontalPadding = 4.dp
                    )
                }
            }
        }
        // The grid and the drag badge share this box, so the badge's offset uses the same
        // coordinates as the finger.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            LazyVerticalGrid(
                GridCells.Fixed(columnCount),
                Modifier
                    .testTag("playlist-grid")
                    .fillMaxSize()
                    .pointerInput(indices, pinned, mergeArmed) {
                        awaitEachGesture {
                            // requireUnconsumed = false lets the down be seen even when another
                            // handler has already consumed it.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            // Finds the Int key of the tile under the first touch; touches
                            // elsewhere, including on the new-playlist tile, end the gesture here.
                            val key = grid.layoutInfo.visibleItemsInfo
                                .firstOrNull { info ->
                                    down.position.x >= info.offset.x &&
                                        down.position.x < info.offset.x + info.size.width &&
                                        down.position.y >= info.offset.y &&
                                        down.position.y < info.offset.y + info.size.height
                                }?.key as? Int ?: return@awaitEachGesture
                            if (key in pinned || mergeArmed) return@awaitEachGesture
                            // Null when the finger lifts, moves away or the gesture is cancelled
                            // before the long-press timeout, so short taps are left to the tiles'
                            // clickable.
                            val hold = awaitLongPressOrCancellation(down.id) ?: return@awaitEachGesture
                            // With a selection open, only a selected tile can be dragged. With
                            // none, any unpinned tile drags alone.
                            if (selected.isNotEmpty() && key !in selected) return@awaitEachGesture
                            // Outside a drag, preview equals indices, so the baseline is the order
                            // currently shown.
                            dragBaseline = preview
                            // The batch keeps the preview order: preview [5, 2, 9, 4] with
                            // selection {4, 5} gives [5, 4].
                            dragBatch = if (key in selected) preview.filter { it in selected } else listOf(key)
                            dragGroup = dragBatch.toSet()
                            lastMoveMs = 0L
                            // finger is set before dragging so the auto-scroll loop has a position
                            // on its first pass.
                            finger = hold.position
                            dragging = key
                            hold.consume()
                            var released = false
                            // The finally block resets all drag state even when the gesture
                            // coroutine is cancelled, for example by a key change; in that case
                            // released stays false and nothing is saved.
                            try {
                                // drag returns true when the pointer lifts normally and false when
                                // the pointer is cancelled.
                                released = drag(hold.id) { change ->
                                    finger = change.position
                                    change.consume()
                                    moveAt(change.position)
                                }
                            } finally {
                                finishDrag(released)
                            }
                        }
                    },
                state = grid,
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(
                    if (tablet) 10.dp else 6.dp
                ),
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                userScrollEnabled = dragging == null
            ) {
                // Keying by playlist key keeps each tile's remembered state with its playlist
                // while the preview reorders.
                items(visible, key = { it }) { song ->
                    val index = visible.indexOf(song)
                    // Pulses every tile in the anchor's grid row: with 3 columns and anchor 4, row
                    // 1 holds positions 3, 4 and 5, which all pulse.
                    val pulseActive = anchor != null &&
                        (index / columnCount) == (anchor / columnCount)
                    val pinnedPlaylist = song in pinned
                    val selectedPlaylist = song in selected
                    val draggingPlaylist = dragging == song
                    val groupedPlaylist = song in dragGroup
                    val itemSource = remember { MutableInteractionSource() }
                    val pressed by itemSource.collectIsPressedAsState()
                    val slimPlaylistRail = !tablet && dragging != song
                    Box(
                        Modifier
                            .zIndex(
                                when {
                                    draggingPlaylist -> 10f
                                    pinnedPlaylist -> 4f
                                    selectedPlaylist -> 3f
                                    else -> 1f
                                }
                            ).fillMaxWidth()
                            .height(if (tablet) 64.dp else 44.dp)
                            .let {
                                if (pulseActive) {
                                    it.graphicsLayer {
                                        alpha = .25f +
                                            .75f * pulse
                                    }
                                } else {
                                    it
                                }
                            }.teraRails(
                                on = selectedPlaylist || groupedPlaylist || song == longPressedPlaylist,
                                pressed = pressed ||
                                    draggingPlaylist,
                                fillTint = teraSlimPlaylist
                            ).clickable(
                                interactionSource = itemSource,
                                indication = null,
                                enabled = !pinnedPlaylist,
                                // A hold released without moving still marks this tile as dragging; it
                                // starts the selection with this playlist instead of a tap.
                                onClick = { if (dragging == song) { selected = selected + song; longPressedPlaylist = song } else selectTap(song) }
                            ).padding(start = 10.dp, end = 34.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Text(
                            TeraVisibleTitle.clean(nameFor(song)),
                            color = Color.White,
                            fontSize = if (tablet) 19.sp else 15.sp,
                            maxLines = if (tablet) 1 else 2,
                            overflow = TextOverflow.Ellipsis,
                            lineHeight = if (tablet) 20.sp else 17.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
                // A String key keeps this tile out of every Int-based hit test, so it can never be
                // a drag source or drop target.
                item(key = "new-playlist") {
                    val newSource = remember { MutableInteractionSource() }
                    val newPressed by newSource.collectIsPressedAsState()
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(if (tablet) 64.dp else 44.dp)
                            .teraRails(
                                pressed = newPressed,
                                fillTint = teraSlimPlaylist
                            )
                            .clickable(
                                interactionSource = newSource,
                                indication = null,
                                role = Role.Button,
                                enabled = selected.isEmpty() &&
                                    !mergeArmed &&
                                    dragging == null,
                                onClick = onCreate
                            ).padding(horizontal = 10.dp)
                            .semantics {
                                contentDescription = "Add a new empty playlist"
                            },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        TeraIcon(
                            "PLAYLIST_ADD",
                            Color(0xFFF2EED8),
                            iconSize = 24.dp
                        )
                        Text(
                            text = "NEW\nPL",
                            color = Color(0xFFF2EED8),
                            fontSize = if (tablet) 14.sp else 13.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 15.sp,
                            maxLines = 2
                        )
                    }
                }
            }
            // The badge appears only during a drag with a non-empty batch and follows the finger.
            finger?.takeIf { dragging != null && dragBatch.isNotEmpty() }?.let { point ->
                val batchWidth = if (tablet) 190.dp else 150.dp
                val batchHeight = 70.dp
                Box(
                    Modifier
                        .offset {
                            // Centres the badge on the finger. For example, a 150 dp phone badge
                            // at density 2 is 300 px wide, so a finger at x = 500 puts its left
                            // edge at 350.
                            IntOffset(
                                (point.x - batchWidth.toPx() / 2f).roundToInt(),
                                (point.y - batchHeight.toPx() / 2f).roundToInt()
                            )
                        }.zIndex(20f)
                        .width(batchWidth)
                        .background(Color(0xFF254536))
                        .teraRails(
                            on = true,
                            fillTint = teraSlimPlaylist
                        ).padding(horizontal = 9.dp, vertical = 7.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "${dragBatch.size} PLAYLISTS  \u2725",
                        color = Color(0xFFFFD76A),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                    // Lists at most three names; a batch of five shows three names and then "+2".
                    dragBatch.take(3).forEach { song ->
                        Text(
                            TeraVisibleTitle.clean(nameFor(song)),
                            color = Color.White,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    if (dragBatch.size > 3) {
                        Text(
                            AppLanguage.text("+${dragBatch.size - 3}"),
                            color = Color(0xFFFFD76A),
                            fontSize = 12.sp
                        )
                    }
                    }
                }
            }
        }
        // The footer appears only in selection or merge mode and scrolls sideways when its actions
        // do not fit.
        if (selected.isNotEmpty() || mergeArmed) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp)
                    .background(Color(0xFF151E19))
                    .horizontalScroll(rememberScrollState())
                    .padding(
                        start = 6.dp,
                        end = 6.dp,
                        top = 4.dp,
                        bottom = 4.dp
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Merge footer: DONE needs at least two selected playlists, and CANCEL leaves
                // merge mode but keeps the selection.
                if (mergeArmed) {
                    TeraPlaylistFooterHint("MERGE_HORIZONTAL", "SELECT 2+ PL")
                    Spacer(Modifier.width(6.dp))
                    TeraPlaylistFooterAction(
                        icon = "DONE_CHECK",
                        text = "DONE",
                        enabled = selected.size >= 2,
                        emphasized = true
                    ) {
                        // The selection is filtered again, and onMerge runs only if at least two
                        // sources remain.
                        val merge = TeraPlaylistSmartSelection.mergeSources(
                            indices,
                            selected,
                            pinned
                        )
                        if (merge.size >= 2) onMerge(merge)
                    }
                    TeraPlaylistFooterAction("CLOSE", "CANCEL") {
                        mergeArmed = false
                    }
                } else {
                    TeraPlaylistFooterHint("MOVE_CROSS", "MOVE ${selected.size} PL")
                    Spacer(Modifier.width(6.dp))
                    TeraPlaylistFooterAction(
                        "MERGE_HORIZONTAL",
                        "MERGE",
                        enabled = selected.isNotEmpty()
                    ) {
                        mergeArmed = true
                    }
                    // Always enabled, and it passes the raw selected set without filtering.
                    TeraPlaylistFooterAction(
                        "BACKUP_RESTORE",
                        "BACKUP / RESTORE",
                        wide = true
                    ) { onBackup(selected) }
                    TeraPlaylistFooterAction(
                        "RENAME",
                        "RENAME",
                        enabled = selected.size == 1
                    ) {
                        onRename(
                            selected.first()
                        )
                    }
                    TeraPlaylistFooterAction(
                        "DELETE",
                        "DELETE",
                        enabled = selected.isNotEmpty()
                    ) {
                        // onDelete receives only the keys the helper returns and is skipped when
                        // that list is empty.
                        val delete = TeraPlaylistSmartSelection.deleteTargets(
                            indices,
                            selected,
                            pinned
                        )
                        if (delete.isNotEmpty()) onDelete(delete)
                    }
                }
            }
        }
    }
    // Info dialog. It takes the selected keys in orderable order and asks countFor for the
    // song-file total of that set.
    if (showInfo) {
        AlertDialog(
            onDismissRequest = { showInfo = false },
            confirmButton = {
                TeraRailButton("CLOSE", { showInfo = false })
            },
            title = { Text(AppLanguage.text("SELECTED PLAYLISTS")) },
            text = {
                val selectedSongs = orderable.filter { it in selected }
                val files = countFor(selectedSongs.toSet())
                Text(
                    AppLanguage.text("Playlists: ${selectedSongs.size}") + "\n" + AppLanguage.text("Song files: $files")
                )
            }
        )
    }
}

/**
 * A 48 dp square header tool. When glyph is given, it is drawn as text in place of the icon.
 * active both lights the rails and gives the icon its active tint.
 */
@Composable
private fun TeraPlaylistSlimTool(
    icon: String,
    text: String,
    glyph: String? = null,
    active: Boolean = false,
    onClick: () -> Unit
) {
    // Same 600 dp threshold as the picker's tablet check, inverted, so phones get the smaller
    // glyph size.
    val ultraSlim = LocalConfiguration.current.smallestScreenWidthDp < 600
    Box(
        Modifier
            .size(48.dp)
            .teraRails(
                active
            )
            .clickable(onClick = onClick)
            .semantics { contentDescription = text },
        contentAlignment = Alignment.Center
    ) {
        if (glyph == null) {
            TeraIcon(
                icon,
                if (active) Color(0xFFFFD76A) else teraRailOffText
            )
        } else {
            Text(
                glyph,
                color = teraRailOffText,
                fontSize = if (ultraSlim) 15.sp else 19.sp
            )
        }
    }
}

/**
 * A non-clickable footer label whose accessibility text is chosen by the icon name: the merge icon
 * gets merge wording, and any other icon gets the move hint.
 */
@Composable
private fun TeraPlaylistFooterHint(icon: String, text: String) {
    Column(
        Modifier
            .widthIn(min = 80.dp)
            .height(55.dp)
            .semantics {
                contentDescription = when (icon) {
                    "MERGE_HORIZONTAL" -> "Select playlists to merge"
                    else -> "Hold and drag selected playlists together to move them"
                }
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        TeraIcon(icon, Color(0xFF85A894), iconSize = 21.dp)
        Text(
            text,
            color = Color(0xFF85A894),
            fontSize = 10.sp,
            maxLines = 1
        )
    }
}

/**
 * A footer button whose minimum width depends on screen class and the wide flag: phones get 104 dp
 * wide or 56 dp, larger screens 132 dp wide or 68 dp.
 */
@Composable
private fun TeraPlaylistFooterAction(
    icon: String,
    text: String,
    enabled: Boolean = true,
    emphasized: Boolean = false,
    wide: Boolean = false,
    onClick: () -> Unit
) {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val ultraSlim = LocalConfiguration.current.smallestScreenWidthDp < 600
    val actionWidth = when {
        ultraSlim -> if (wide) 104.dp else 56.dp
        wide -> 132.dp
        else -> 68.dp
    }
    Column(
        Modifier
            .widthIn(min = actionWidth)
            .height(if (ultraSlim) 48.dp else 55.dp)
            .teraRails(
                on = emphasized,
                pressed = enabled && pressed
            )
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                onClick = onClick
            )
            .semantics { contentDescription = "$text selected playlist" },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The disabled colour takes precedence over emphasis, so a disabled DONE button is drawn
        // in the dim colour.
        val color = when {
            !enabled -> Color(0xFF627468)
            !emphasized -> teraRailOffText
            else -> Color(0xFFFFD76A)
        }
        TeraIcon(
            icon,
            color,
            iconSize = if (ultraSlim) 19.dp else 23.dp
        )
        Text(
            text,
            color = color,
            fontSize = when {
                ultraSlim -> 10.sp
                wide -> 11.sp
                else -> 12.sp
            },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Shows a deleted-playlist count with a seconds countdown and an UNDO button. It runs no timer
 * itself: the caller supplies seconds and handles onUndo.
 */
@Composable
fun TeraPlaylistDeleteUndoStrip(
    count: Int,
    seconds: Int,
    onUndo: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .background(Color(0xFF16251D))
            .padding(horizontal = 10.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TeraIcon("DELETE", Color(0xFFC8A18D), iconSize = 22.dp)
        Spacer(Modifier.width(10.dp))
        Text(
            "$count PL \u00b7 DELETE IN ${seconds}s",
            color = Color(0xFFD7E5DA),
            fontSize = 16.sp,
            maxLines = 1,
            modifier = Modifier.weight(1f)
        )
        TeraRailButton("UNDO", onUndo, minHeight = 48.dp)
    }
}
