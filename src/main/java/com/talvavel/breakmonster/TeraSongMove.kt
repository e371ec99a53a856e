/*
 * Compose modifiers and composables for moving songs by long-press drag, either one row at a time
 * or as a selected batch. The row gestures pass positions to a shared TeraSongMoveController, and
 * every other part reads controller.drag to decide what to draw. teraSongMovePreview slides rows
 * to show where a drop would land, TeraSongMoveListAutoScroll scrolls the current page's list near
 * its edges, and TeraSongMoveOverlay shows playlist targets and a card that follows the finger.
 * Layout callbacks store root bounds on the controller so finger positions can be compared with
 * them. A gesture calls begin or beginBatch first, then reports moves, then calls onDrop with
 * false when the drag ends normally or true when it is cancelled.
 */
package com.talvavel.breakmonster

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.roundToInt

/**
 * Long-press drag for a single row. The anchor's stored bounds turn the press point into root
 * coordinates when the drag starts. Drag deltas are consumed so the enclosing list does not scroll
 * under the finger.
 */
@Composable
fun Modifier.teraSmoothSongMove(key: String, source: Int, title: String, index: Int, count: Int, controller: TeraSongMoveController,
    onDrop: (Boolean) -> Unit, onLongPress: (() -> Unit)? = null): Modifier {
    // The pointerInput block restarts only when key or source changes. rememberUpdatedState lets
    // the running gesture read the latest title, index, count and callbacks without restarting
    // mid-drag. The anchor is recreated when key changes.
    val anchor = remember(key) { TeraFingerAnchor() }; val latestFinish = rememberUpdatedState(onDrop); val latestLongPress = rememberUpdatedState(onLongPress); val haptic = LocalHapticFeedback.current; val latestTitle = rememberUpdatedState(title); val latestIndex = rememberUpdatedState(index); val latestCount = rememberUpdatedState(count)
    // With a long-press handler the gesture only opens the selection and never moves the song.
    return onGloballyPositioned { anchor.update(it) }.pointerInput(key, source) { var isDockSelector = false; detectDragGesturesAfterLongPress(onDragStart = { p -> haptic.performHapticFeedback(HapticFeedbackType.LongPress); isDockSelector = latestLongPress.value != null; if (isDockSelector) latestLongPress.value?.invoke() else controller.begin(source, key, latestTitle.value, latestIndex.value, latestCount.value, anchor.pointerInRoot(p), anchor.rect.height) }, onDragEnd = { if (!isDockSelector) latestFinish.value(false) }, onDragCancel = { if (!isDockSelector) latestFinish.value(true) }) { c, amount -> c.consume(); if (!isDockSelector) controller.move(amount) } }
}
/**
 * Batch variant. The drag starts only if the selection is non-empty at press time. Later callbacks
 * check controller.drag?.batchUris instead of a local flag, so a press on an empty selection never
 * calls onDrop.
 */
@Composable
fun Modifier.teraBatchSongMove(key: String, source: Int, title: String, index: Int, count: Int, selection: List<BreakPlaylistEntry>, controller: TeraSongMoveController, onDrop: (Boolean) -> Unit): Modifier {
    val anchor = remember(key) { TeraFingerAnchor() }; val latestSelected = rememberUpdatedState(selection); val latestFinish = rememberUpdatedState(onDrop); val haptic = LocalHapticFeedback.current; val latestTitle = rememberUpdatedState(title); val latestIndex = rememberUpdatedState(index); val latestCount = rememberUpdatedState(count)
    return onGloballyPositioned { anchor.update(it) }.pointerInput(key, source) {
        // Moves report the absolute finger position in root coordinates through moveFingerTo, not
        // a delta. The pointer is consumed only while a batch drag is active, so otherwise the
        // list can still scroll.
        detectDragGesturesAfterLongPress(onDragStart = { p -> val entries = latestSelected.value; if (entries.isNotEmpty()) { haptic.performHapticFeedback(HapticFeedbackType.LongPress); controller.beginBatch(source, key, latestTitle.value, latestIndex.value, latestCount.value, anchor.pointerInRoot(p), anchor.rect.height, entries) } }, onDragEnd = { if (controller.drag?.batchUris?.isNotEmpty() == true) latestFinish.value(false) }, onDragCancel = { if (controller.drag?.batchUris?.isNotEmpty() == true) latestFinish.value(true) }) { c, _ -> if (controller.drag?.batchUris?.isNotEmpty() == true) { c.consume(); controller.moveFingerTo(anchor.pointerInRoot(c.position)) } }
    }
}
/**
 * Per-row preview driven by controller.drag, limited to drags whose source is this list. Example
 * with firstIndex 2: a targetIndex of 5 shifts rows 3, 4 and 5 up by one rowHeight, while a
 * targetIndex of 0 shifts rows 0 and 1 down. Nothing shifts while a playlist is being chosen or
 * during a batch drag. The animated target is forced to 0 for the dragged row, which instead uses
 * raw directly so it tracks the finger without lag.
 */
@Composable
fun Modifier.teraSongMovePreview(controller: TeraSongMoveController, source: Int, uri: String, index: Int): Modifier {
    // Rows between the dragged row and its target slide by one row height to make room.
    val active = controller.drag?.takeIf { it.source == source }; val raw = when { active == null || active.choosingPlaylist || active.batchUris.isNotEmpty() -> 0f; active.uri == uri -> active.deltaY + active.scrollShiftPx; active.targetIndex > active.firstIndex && index in (active.firstIndex + 1)..active.targetIndex -> -active.rowHeight; active.targetIndex < active.firstIndex && index in active.targetIndex until active.firstIndex -> active.rowHeight; else -> 0f }; val target = raw.takeUnless { active?.uri == uri } ?: 0f; val animated by animateFloatAsState(target, tween(110), label = "song-move-preview")
    // zIndex 5 keeps the dragged row above its neighbours. Batch-selected rows shrink to 0.84 and
    // fade to 0.30. The single dragged row lifts to 1.02 with a shadow, or fades to 0.18 once
    // playlist choice opens.
    return zIndex(if (active?.uri == uri) 5f else 0f).graphicsLayer { val batch = active?.batchUris?.contains(uri) == true; val dragged = active != null && active.uri == uri && active.batchUris.isEmpty(); translationY = if (dragged) raw else animated; alpha = when { batch -> .30f; dragged && active?.choosingPlaylist == true -> .18f; else -> 1f }; scaleX = when { batch -> .84f; dragged && active?.choosingPlaylist == false -> 1.02f; else -> 1f }; scaleY = when { batch -> .84f; dragged && active?.choosingPlaylist == false -> 1.02f; else -> 1f }; shadowElevation = if (dragged) 14f else 0f }
}
/**
 * Only the pages HOME, QUEUE and PLAYLISTS are scrolled; any other page returns at once.
 */
@Composable fun TeraSongMoveListAutoScroll(controller: TeraSongMoveController, page: String, queueScroll: LazyListState, playlistScroll: LazyListState, homeScroll: LazyListState) {
    // The edge zone is 72dp, converted to pixels for comparison with root-coordinate positions.
    val active = controller.drag; val density = LocalDensity.current; val edge = with(density) { 72.dp.toPx() }
    // The effect restarts when the drag's source, uri or choosingPlaylist changes, or the page
    // changes. The loop also exits on its own once the drag clears or playlist choice opens.
    LaunchedEffect(active?.source, active?.uri, active?.choosingPlaylist, page) {
        if (active == null || active.choosingPlaylist) return@LaunchedEffect
        // Example: with an edge of 72px, view.top at 100 and the finger at 136, (172 - 136) / 72 =
        // 0.5, so direction is -0.5 and the list scrolls -8px about every 16ms. A view height of
        // zero disables scrolling. The distance scrollBy actually consumed, which is 0 at the list
        // ends, is passed to addListScroll.
        val state = when(page) { "HOME" -> homeScroll; "QUEUE" -> queueScroll; "PLAYLISTS" -> playlistScroll; else -> return@LaunchedEffect }
        // Scroll faster the deeper the finger is inside the top or bottom edge zone.
        while (isActive) { val current = controller.drag ?: break; if (current.choosingPlaylist) break; val finger = current.finger; val view = controller.visibleListInRoot; val direction = when { view.height <= 0f -> 0f; finger.y < view.top + edge -> -(((view.top + edge - finger.y) / edge).coerceIn(0f,1f)); finger.y > view.bottom - edge -> ((finger.y - (view.bottom - edge)) / edge).coerceIn(0f,1f); else -> 0f }; val speed = direction * 16f; if (speed != 0f) controller.addListScroll(state.scrollBy(speed)); delay(16L) }
    }
}
/**
 * Full-screen drag overlay. It draws nothing while controller.drag is null.
 */
@Composable
fun TeraSongMoveOverlay(controller: TeraSongMoveController, destinations: List<Int>, nameFor: (Int) -> String, onCancel: () -> Unit, modifier: Modifier = Modifier) {
    val active = controller.drag ?: return
    val infinite = rememberInfiniteTransition(label = "move-to-playlist-pulse")
    val pulse by infinite.animateFloat(.35f, 1f, infiniteRepeatable(tween(260), RepeatMode.Reverse), label = "move-pulse")
    // Column example: at 400dp, (400 - 20) / 135 gives 2 columns; at 600dp (wide), 580 / 175 gives
    // 3. Target -1 is always listed first, and the drag's own source is left out of the targets.
    val config = LocalConfiguration.current; val wide = config.screenWidthDp >= 600; val cols = ((config.screenWidthDp - 20) / if (wide) 175 else 135).coerceAtLeast(1); val listTargets = listOf(-1) + destinations.filter { it != active.source }; val density = LocalDensity.current; val gridState = rememberLazyGridState(); val edgeZone = with(density) { 72.dp.toPx() }
    // Scrolls the target grid, not the list, and only while playlists are being chosen.
    LaunchedEffect(active.source, active.uri, active.choosingPlaylist) {
        if (!active.choosingPlaylist) return@LaunchedEffect
        // Same edge formula as the list scroll, but at 18px per tick. After each scroll,
        // refreshHoveredTarget is called because the tiles have moved under a finger that is
        // standing still.
        while (isActive) { val current = controller.drag ?: break; if (!current.choosingPlaylist) break; val finger = current.finger; val grid = controller.targetGridInRoot; val amount = when { grid.height <= 0f -> 0f; finger.y < grid.top + edgeZone -> -(((grid.top + edgeZone - finger.y) / edgeZone).coerceIn(0f,1f)); finger.y > grid.bottom - edgeZone -> ((finger.y - (grid.bottom - edgeZone)) / edgeZone).coerceIn(0f,1f); else -> 0f } * 18f; if (amount != 0f) { gridState.scrollBy(amount); controller.refreshHoveredTarget() }; delay(16L) }
    }
    // overlayOriginInRoot lets the finger position, which is in root coordinates, be converted to
    // overlay-local coordinates for the floating card.
    Box(modifier.fillMaxSize().onGloballyPositioned { controller.overlayOriginInRoot = it.boundsInRoot().topLeft }) {
        // Choosing mode shows a header and the target grid. Otherwise a banner is shown, and its
        // bottom edge is published as bannerBottomInRoot.
        if (active.choosingPlaylist) Column(Modifier.fillMaxSize().background(Color(0xFF0D1813))) {
            Box(Modifier.fillMaxWidth().height(84.dp).background(Color(0xFF173F31)), contentAlignment = Alignment.Center) { Text(if(active.batchUris.isNotEmpty()) "ADD TO PL" else "MOVE TO PLAYLIST", color = Color(0xFFFFD76A).copy(alpha=pulse), fontSize = (if(wide)25 else 21).sp, fontWeight = FontWeight.Bold) }
            // Tiles are keyed by target id. Hovered and non-hovered scaling applies only while
            // playlists are being chosen.
            LazyVerticalGrid(GridCells.Fixed(cols), modifier = Modifier.fillMaxSize().onGloballyPositioned { controller.targetGridInRoot = it.boundsInRoot() }, contentPadding = PaddingValues(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(0.dp), state = gridState) { items(listTargets, key = { it }) { target -> val activeTarget = active.hoveredDestination == target; val scale by animateFloatAsState(when { !active.choosingPlaylist -> 1f; activeTarget -> 1.24f; active.hoveredDestination != null -> .92f; else -> 1f }, spring(dampingRatio=.72f, stiffness=Spring.StiffnessMediumLow), label = "target-color-scale-$target"); val height = (if(wide)170 else 142).dp
                // Each tile's root bounds are stored in targetBounds under its target id. The
                // hovered tile gets zIndex 10 so its 1.24 scale draws over its neighbours. Target
                // -1 gets a thin white border when not hovered.
                Box(Modifier.onGloballyPositioned { controller.targetBounds[target] = it.boundsInRoot() }.graphicsLayer { scaleX = scale; scaleY = scale }.height(height).zIndex(if(activeTarget) 10f else 1f), contentAlignment = Alignment.Center) { Box(Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)).background(Color(0xFF182029)).border((if(activeTarget) 3 else if(target==-1) 1 else 0).dp, if(activeTarget) Color(0xFFFFD76A) else if(target==-1) Color.White.copy(.42f) else Color.Transparent, RoundedCornerShape(10.dp)).padding(10.dp), contentAlignment = Alignment.Center) { Text(nameFor(target), color = Color.White, fontSize = (if(wide)18 else 15).sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 4, overflow = TextOverflow.Ellipsis) } } } }
        } else Box(Modifier.fillMaxWidth().height((if(wide)220 else 180).dp).onGloballyPositioned { controller.bannerBottomInRoot = it.boundsInRoot().bottom }.background(Color(0xFF173F31)), contentAlignment = Alignment.Center) { Text(if(active.batchUris.isNotEmpty()) "ADD TO PL" else "MOVE TO PLAYLIST", color = Color(0xFFFFD76A).copy(alpha=pulse), fontSize = (if(wide)25 else 20).sp, fontWeight = FontWeight.Bold) }

        // Floating card of dragged titles, centred horizontally on the finger.
        val cardTitles = if (active.batchUris.isNotEmpty()) active.batchTitles else listOf(active.title)
        // The card shows at most 12 titles.
        val previewTitles = cardTitles.take(12)
        // Finger position relative to the overlay's top-left corner.
        val local = active.finger - controller.overlayOriginInRoot
        val cardWidth = (LocalConfiguration.current.screenWidthDp.dp * 0.52f)
        // Row height shrinks as titles are added: 1 title gives 190dp, clamped to 23dp, and 12
        // titles give about 15.8dp.
        val rowHeight = (190f / previewTitles.size.coerceAtLeast(1)).coerceIn(9f, 23f).dp
        // The card's horizontal centre sits on the finger and its top is 12dp above it. It is
        // drawn at 0.4 alpha above the tiles.
        Column(Modifier.offset { IntOffset((local.x.roundToInt() - with(density) { (cardWidth / 2).roundToPx() }), (local.y.roundToInt() - with(density) { 12.dp.roundToPx() })) }.width(cardWidth).zIndex(12f).graphicsLayer { alpha = .4f }, verticalArrangement = Arrangement.spacedBy(1.dp)) {
            previewTitles.forEach { item -> Box(Modifier.fillMaxWidth().height(rowHeight).background(Color(0xFF244935), RoundedCornerShape(4.dp)).border(.5.dp, Color(0xFFFFD76A), RoundedCornerShape(4.dp)).padding(horizontal = 5.dp), contentAlignment = Alignment.CenterStart) { Text(AppLanguage.text("♫ " + TeraVisibleTitle.clean(item)), color = Color.White, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) } }
            // Example: with 20 titles, 12 rows show and the footer reads "+8 songs · 20 selected".
            if (cardTitles.size > previewTitles.size) Text(AppLanguage.text("+" + (cardTitles.size - previewTitles.size) + " songs · " + cardTitles.size + " selected"), color = Color(0xFFFFD76A), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}
