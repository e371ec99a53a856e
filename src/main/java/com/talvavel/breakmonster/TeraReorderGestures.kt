/*
 * Compose modifiers for two list-row gestures: a long-press drag that steps a row through
 * neighbouring slots, and a horizontal swipe that removes a row. teraDragReorder keeps per-item
 * state keyed by itemKey, adds drag deltas to an offset, and asks onStep to move one slot whenever
 * that offset passes 55% of the row's size. teraInstantSongGestures runs awaitInstantGesture once
 * per gesture, and after a removal consumeRemainingTouches swallows the rest of that touch.
 * Callbacks are read through rememberUpdatedState, so the long-lived pointer coroutines always
 * call the latest lambdas without restarting.
 */
package com.talvavel.breakmonster

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.Composable
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.delay
import kotlin.math.abs

@Composable
internal fun Modifier.teraDragReorder(
    itemKey: String,
    axis: TeraReorderAxis,
    onStep: (Int) -> Boolean,
    onCompleted: (Boolean) -> Unit,
    onActiveChange: (Boolean) -> Unit = {}
): Modifier {
    // Row size along the drag axis, used as one slot's length; it stays 64 until onSizeChanged
    // measures the row, and it is never below 1.
    val extent = remember(itemKey) { mutableFloatStateOf(64f) }
    // Visual displacement along the axis; it is reset to 0 on drag start, end and cancel.
    val offset = remember(itemKey) { mutableFloatStateOf(0f) }
    val active = remember(itemKey) { mutableStateOf(false) }
    // Set only by a finished drag (not a cancel), so the dropped row keeps its highlight briefly.
    val landed = remember(itemKey) { mutableStateOf(false) }
    val currentOnStep = rememberUpdatedState(onStep)
    val currentOnCompleted = rememberUpdatedState(onCompleted)
    val currentOnActiveChange = rememberUpdatedState(onActiveChange)
    val haptics = LocalHapticFeedback.current
    // The glow alpha swings between 0.18 and 0.65 every 320 ms while the row is held or has just
    // landed; otherwise it is 0.
    val pulse = if (!active.value && !landed.value) {
        0f
    } else {
        rememberInfiniteTransition(label = "move-row").animateFloat(
            initialValue = 0.18f,
            targetValue = 0.65f,
            animationSpec = infiniteRepeatable(
                animation = tween(320),
                repeatMode = RepeatMode.Reverse
            ),
            label = "row-glow"
        ).value
    }
    // Keyed on landed, so every drop starts a fresh 420 ms timer that then clears the highlight.
    LaunchedEffect(landed.value) {
        if (landed.value) {
            delay(420)
            landed.value = false
        }
    }
    return this
        .onSizeChanged { size ->
            extent.floatValue = (if (axis == TeraReorderAxis.VERTICAL) size.height else size.width)
                .toFloat()
                .coerceAtLeast(1f)
        }
        .zIndex(if (active.value) 2f else 0f)
        .graphicsLayer {
            // The offset moves the row along only the chosen axis; the other translation stays 0.
            translationY = if (axis == TeraReorderAxis.VERTICAL) offset.floatValue else 0f
            translationX = if (axis == TeraReorderAxis.HORIZONTAL) offset.floatValue else 0f
            // Lift effect while held: a 2.5% enlargement plus a shadow, with zIndex keeping the
            // row above its neighbours.
            scaleX = if (active.value) 1.025f else 1f
            scaleY = if (active.value) 1.025f else 1f
            shadowElevation = if (active.value) 16f else 0f
        }
        .then(
            if (active.value || landed.value) {
                Modifier
                    .background(Color(0xFF66DB93).copy(alpha = pulse))
                    .border(2.dp, Color(0xFFFFD76A))
            } else Modifier
        )
        .pointerInput(itemKey, axis) {
            // Records whether any step was accepted during this drag; it is passed to onCompleted
            // on both end and cancel.
            var changed = false
            detectDragGesturesAfterLongPress(
                onDragStart = {
                    offset.floatValue = 0f
                    active.value = true
                    currentOnActiveChange.value(true)
                    changed = false
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                },
                onDragEnd = {
                    offset.floatValue = 0f
                    active.value = false
                    currentOnActiveChange.value(false)
                    landed.value = true
                    currentOnCompleted.value(changed)
                },
                onDragCancel = {
                    offset.floatValue = 0f
                    active.value = false
                    currentOnActiveChange.value(false)
                    currentOnCompleted.value(changed)
                },
                onDrag = { change, drag ->
                    change.consume()
                    offset.floatValue += if (axis == TeraReorderAxis.VERTICAL) drag.y else drag.x
                    // Move the item one slot per crossed threshold; a rejected step pins the offset.
                    var moved = 0
                    while (abs(offset.floatValue) > extent.floatValue * 0.55f && moved++ < 8) {
                        // Example: extent 100 and offset 130 exceeds 55, so onStep(1) is called;
                        // on success the offset becomes 30 and the loop stops. With offset 240 it
                        // steps twice, to 140 and then 40. The moved counter allows at most 8
                        // steps per drag event.
                        val direction = if (offset.floatValue > 0f) 1 else -1
                        if (!currentOnStep.value(direction)) {
                            // A refused step clamps the offset to ±50% of the extent, which is
                            // below the 55% threshold, so the same step is not retried until the
                            // finger moves further. For example, 130 becomes 50.
                            offset.floatValue = offset.floatValue.coerceIn(
                                -extent.floatValue * 0.5f,
                                extent.floatValue * 0.5f
                            )
                            break
                        }
                        changed = true
                        // After an accepted step the row is now one slot further along, so pulling
                        // the offset back by one extent keeps it under the finger.
                        offset.floatValue -= direction * extent.floatValue
                    }
                }
            )
        }
}

fun Modifier.teraInstantSongGestures(
    itemKey: String,
    onRemove: () -> Unit,
    shortRemoveSwipe: Boolean = false,
    onReveal: (Float) -> Unit = {}
) = composed {
    val width = remember(itemKey) { mutableFloatStateOf(1f) }
    val currentOnRemove = rememberUpdatedState(onRemove)
    val currentOnReveal = rememberUpdatedState(onReveal)
    // The 48dp short-swipe threshold in pixels; it is a pointerInput key, so a density change
    // restarts the gesture handler.
    val shortDistance = with(LocalDensity.current) { 48.dp.toPx() }
    this
        .onSizeChanged { width.floatValue = it.width.toFloat().coerceAtLeast(1f) }
        .pointerInput(itemKey, shortRemoveSwipe, shortDistance) {
            awaitEachGesture {
                val outcome = awaitInstantGesture(
                    shortRemoveSwipe,
                    shortDistance,
                    currentOnRemove,
                    currentOnReveal,
                    width
                )
                // Once a removal has fired, the rest of the touch is consumed so that nothing else
                // reacts to the same finger.
                if (outcome) consumeRemainingTouches()
            }
        }
}

/**
 * Follows one horizontal touch, reporting how far across the row it is (0..1). It removes as soon as the
 * swipe passes 48dp (shortRemoveSwipe) or 67% of the row (TeraSongGestureDecision); true when it removed.
 */
private suspend fun AwaitPointerEventScope.awaitInstantGesture(
    shortRemoveSwipe: Boolean,
    shortDistance: Float,
    onRemove: State<() -> Unit>,
    onReveal: State<(Float) -> Unit>,
    width: FloatState
): Boolean {
    val down = awaitFirstDown()
    // Returns false without revealing anything if horizontal slop is never reached, for example
    // when the pointer lifts first or the touch turns into a vertical scroll.
    var change = awaitHorizontalTouchSlopOrCancellation(down.id) { slop, _ -> slop.consume() } ?: return false
    while (change.pressed) {
        val swipe = change.position.x - down.position.x
        // Only rightward travel gives a nonzero fraction; a leftward swipe is clamped to 0.
        onReveal.value((swipe / width.floatValue).coerceIn(0f, 1f))
        // In short mode the row is removed at a fixed 48dp of travel; otherwise
        // TeraSongGestureDecision decides from the swipe and the row width.
        if (if (shortRemoveSwipe) swipe >= shortDistance else TeraSongGestureDecision.removeAtRelease(swipe, width.floatValue)) {
            // The reveal is reset before removing so the caller does not keep showing a partly
            // swiped row.
            onReveal.value(0f)
            onRemove.value()
            return true
        }
        // Tracks only the first pointer; if its change is missing from an event, the loop ends as
        // a non-removal.
        change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }?.also { it.consume() } ?: break
    }
    onReveal.value(0f)
    return false
}

/** Swallows the rest of the touch until every finger is up. */
private suspend fun AwaitPointerEventScope.consumeRemainingTouches() {
    // A do-while, so at least one event is consumed even if every finger is already up when this
    // is called.
    do {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
    } while (event.changes.any { it.pressed })
}
