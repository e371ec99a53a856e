/*
 * Shows a full-screen grid of playlist tiles where the user drags the source tile onto another
 * tile to ask for a merge. A gesture loop on the grid starts a drag only when the press lands on
 * the source tile and moves past touch slop. It writes the finger position and hovered tile into
 * shared state (dragging, feedback, hover). The auto-scroll loop, the tile rendering and the
 * floating preview all read that state. On release, onDrop receives (source, target) only if a
 * drag started over a valid tile, while the header button calls onCancel.
 */
package com.talvavel.breakmonster

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.roundToInt

@Composable
fun TeraPlaylistMergePicker(
    indices: List<Int>,
    source: Int,
    nameFor: (Int) -> String,
    onDrop: (Int, Int) -> Unit,
    onCancel: () -> Unit
) {
    val configuration = LocalConfiguration.current
    // True on screens 600dp wide or more, which get wider columns, taller tiles and larger text.
    val compact = configuration.screenWidthDp >= 600
    // Integer division: a 400dp screen without compact gives (400 - 24) / 150 = 2 columns, and an
    // 800dp compact screen gives 776 / 190 = 4; the floor keeps at least one column.
    val columns = (((configuration.screenWidthDp - 24) / if (compact) 190 else 150).coerceAtLeast(1))
    val density = LocalDensity.current
    val state = rememberLazyGridState()
    // Drag state is keyed on source, so a new source starts with no drag, preview or hover left
    // over.
    val dragging = remember(source) { mutableStateOf(false) }
    val feedback = remember(source) { mutableStateOf<Offset?>(null) }
    val hover = remember(source) { mutableStateOf<Int?>(null) }
    val dragSize = remember(source) { mutableStateOf(IntSize.Zero) }
    // The gesture coroutine restarts only when source or indices change, so it calls onDrop
    // through this holder to reach the latest callback.
    val drop = rememberUpdatedState(onDrop)
    val blink = rememberInfiniteTransition(label = "playlist-merge-blink")
    // The hovered tile's border uses this value as an on/off blink, shown while it is above 0.62.
    val alpha = blink.animateFloat(
        initialValue = 0.24f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(290), repeatMode = RepeatMode.Reverse),
        label = "merge-destination"
    )

    // Hit-tests a grid-local position against the visible tiles, with edges counted inside. It
    // returns the tile's Int key only when that key is not the source and is in indices, and null
    // otherwise, including over padding.
    fun destinationAt(position: Offset): Int? = state.layoutInfo.visibleItemsInfo.firstOrNull { item ->
        val left = item.offset.x.toFloat()
        val top = item.offset.y.toFloat()
        position.x >= left && position.x <= left + item.size.width && position.y >= top && position.y <= top + item.size.height
    }?.key?.let { key -> key as? Int }?.takeIf { it != source && indices.contains(it) }

    // Height of the band at the top and bottom of the viewport where dragging scrolls the grid.
    val edgePx = with(density) { 56.dp.toPx() }

    LaunchedEffect(source) {
        val sourceIndex = indices.indexOf(source)
        // Brings the source tile into view if it is off screen; nothing happens when source is not
        // in indices, since indexOf gives -1.
        if (sourceIndex >= 0 && state.layoutInfo.visibleItemsInfo.none { it.key == source }) state.scrollToItem(sourceIndex)
    }

    // While dragging, scroll the grid when the finger nears the top or bottom edge.
    LaunchedEffect(source, dragging.value) {
        // The effect restarts when dragging flips, so setting it false on release cancels the
        // running loop.
        if (!dragging.value) return@LaunchedEffect
        while (isActive) {
            val position = feedback.value
            if (position != null) {
                val viewport = state.layoutInfo.viewportSize.height.toFloat()
                val velocity = when {
                    // Speed grows with depth into the band: with edgePx 56 and the finger at y 28
                    // it is -18 * 0.5 = -9px per tick, capped at 18px once the finger is at or
                    // past the edge.
                    position.y < edgePx -> -18f * ((edgePx - position.y) / edgePx).coerceIn(0f, 1f)
                    position.y > viewport - edgePx -> 18f * ((position.y - viewport + edgePx) / edgePx).coerceIn(0f, 1f)
                    else -> 0f
                }
                if (velocity != 0f) state.scrollBy(velocity)
                // Scrolling moves tiles under a still finger, so hover is recomputed every tick,
                // not only on pointer moves.
                hover.value = destinationAt(position)
            }
            delay(16)
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0C1611)), horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp).background(Color(0xFF173F31)).padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(AppLanguage.text("MERGE PLAYLISTS"), color = Color(0xFFDDBB68), fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TeraRailButton("CANCEL ✕", onCancel, ink = Color.White, textSize = 17.sp)
        }
        Box(modifier = Modifier.fillMaxSize()) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                state = state,
                modifier = Modifier.testTag("playlist-merge-grid").fillMaxSize().pointerInput(source, indices) {
                    awaitEachGesture {
                        // Also accepts downs that other handlers have already consumed, so presses
                        // on tiles still reach this detector.
                        val pointer = awaitFirstDown(requireUnconsumed = false)
                        val item = state.layoutInfo.visibleItemsInfo.firstOrNull { visible ->
                            val left = visible.offset.x.toFloat()
                            val top = visible.offset.y.toFloat()
                            pointer.position.x >= left && pointer.position.x <= left + visible.size.width && pointer.position.y >= top && pointer.position.y <= top + visible.size.height
                        }
                        // Null when the press lands on padding or spacing between tiles.
                        val origin = item?.key as? Int
                        val startPosition = pointer.position
                        var dragStarted = false
                        while (true) {
                            val event = awaitPointerEvent()
                            // Ends the gesture when the first pointer leaves the event or is
                            // lifted.
                            val tracked = event.changes.firstOrNull { it.id == pointer.id } ?: break
                            if (!tracked.pressed) break
                            // Presses on any other tile are followed until release but never start
                            // a drag.
                            if (origin != source) continue
                            if (!dragStarted) {
                                // Until the finger moves more than touch slop from where it went
                                // down, the press stays a possible tap.
                                if ((tracked.position - startPosition).getDistance() <= viewConfiguration.touchSlop) continue
                                dragStarted = true
                                // The preview is sized from the tile that was pressed.
                                if (item != null) dragSize.value = item.size
                                dragging.value = true
                                feedback.value = tracked.position
                                hover.value = destinationAt(tracked.position)
                            }
                            feedback.value = tracked.position
                            hover.value = destinationAt(tracked.position)
                            tracked.consume()
                        }
                        // Read before hover is cleared below, so the drop target survives the
                        // reset.
                        val target = hover.value.takeIf { dragStarted }
                        dragging.value = false
                        feedback.value = null
                        hover.value = null
                        // Releasing over the source, over padding or outside every tile ends the
                        // drag without a merge.
                        if (dragStarted && target != null) drop.value(source, target)
                    }
                },
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keys are the playlist indices themselves, which destinationAt and the
                // scroll-to-source effect rely on.
                items(indices, key = { it }) { realIndex ->
                    val destination = dragging.value && realIndex != source
                    // Only the tile under the finger is the valid target; the other non-source
                    // tiles count as incompatible.
                    val valid = destination && realIndex == hover.value
                    val incompatible = destination && realIndex != hover.value
                    // During a drag the source tile's border turns transparent, the hovered tile
                    // shows a blinking yellow border and the rest stay cyan.
                    Box(
                        modifier = Modifier.fillMaxWidth().height(if (compact) 126.dp else 106.dp)
                            .teraRails(true, ink = if (realIndex == source && dragging.value) Color.Transparent else if (valid) TeraChrome.Yellow else TeraChrome.Cyan, blinkAlpha = if (!valid || alpha.value > 0.62f) 1f else 0f, fillTint = TeraSlimPlaylist).padding(TeraMetrics.BASE_PAD_SM),
                        contentAlignment = Alignment.Center
                    ) {
                        // The source label is hidden while dragging because the floating preview
                        // carries it.
                        if (realIndex != source || !dragging.value) Text(TeraVisibleTitle.clean(nameFor(realIndex)), color = if (realIndex == source) TeraChrome.Text2 else TeraChrome.Text, fontSize = if (compact) 12.sp else 10.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            val sourceRealIndex = source
            val feedbackPosition = feedback.value
            // The preview appears only after the drag has started and the pressed tile had a
            // non-zero size.
            if (dragging.value && feedbackPosition != null && dragSize.value.width > 0 && dragSize.value.height > 0) {
                // The preview is half the tile size, at least 1px: a 200x106 tile gives 100x53.
                val width = (dragSize.value.width / 2).coerceAtLeast(1)
                val height = (dragSize.value.height / 2).coerceAtLeast(1)
                // The preview is centred on the finger, so for 100x53 it is offset by 50 and 26
                // pixels (53 / 2 in integer division), and drawn above the grid.
                Box(
                    modifier = Modifier.offset { IntOffset((feedbackPosition.x.roundToInt() - width / 2), (feedbackPosition.y.roundToInt() - height / 2)) }
                        .width(with(density) { width.toDp() }).height(with(density) { height.toDp() })
                        .zIndex(20f).teraRails(true, fillTint = TeraSlimPlaylist).padding(4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(TeraVisibleTitle.clean(nameFor(sourceRealIndex)), color = Color.White, fontSize = if (compact) 12.sp else 10.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
