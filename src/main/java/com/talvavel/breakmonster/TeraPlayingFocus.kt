/*
 * Keeps the playing row of a lazy list on screen by running two effects that share state. The
 * first effect records when a user scroll starts and when it stops. The second effect restarts
 * whenever that time changes, waits until 10 s of quiet have passed, and then jumps to the row.
 * changedByApp marks the jump as the app's own scroll, so the first effect does not count it as
 * user input.
 */
package com.talvavel.breakmonster

import android.os.SystemClock
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

// Przewija listę tak, żeby grający element był w pełni widoczny, ale po ręcznym przewinięciu
// czeka 10 s od ostatniego ruchu użytkownika.
@Composable
fun TeraKeepPlayingInView(
    state: LazyListState,
    playingIndex: Int,
    enabled: Boolean,
    key: Any? = null,
) {
    // Both values reset when the list state or the key changes, because remember is keyed on them.
    var changedByApp by remember(state, key) { mutableStateOf(false) }
    var lastUserScrollAt by remember(state, key) { mutableLongStateOf(0L) }

    LaunchedEffect(state, enabled, key) {
        var userScrollActive = false
        snapshotFlow { state.isScrollInProgress }.collect { scrolling ->
            if (!enabled || changedByApp) return@collect
            if (scrolling) {
                userScrollActive = true
                lastUserScrollAt = SystemClock.uptimeMillis()
            } else if (userScrollActive) {
                userScrollActive = false
                // Zacznij 10s od puszczenia palca, żeby ruch rozpędem nie skrócił pauzy.
                lastUserScrollAt = SystemClock.uptimeMillis()
            }
        }
    }

    LaunchedEffect(state, playingIndex, enabled, lastUserScrollAt, key) {
        if (!enabled || playingIndex < 0) return@LaunchedEffect
        // Poczekaj aż nowy element trafi do kompozycji po zmianie utworu lub kolejki.
        snapshotFlow { state.layoutInfo.totalItemsCount }.first { it > playingIndex }
        // If the last user scroll was 3,000 ms ago, the delay is 7,000 ms. While lastUserScrollAt
        // is still 0, the result is negative once uptime passes 10 s, so it is clamped to 0.
        delay((10_000L - (SystemClock.uptimeMillis() - lastUserScrollAt)).coerceAtLeast(0))
        // A scroll that starts during the wait also updates lastUserScrollAt, which restarts this
        // effect.
        if (state.isScrollInProgress) return@LaunchedEffect

        val layout = state.layoutInfo
        val visible = layout.visibleItemsInfo.any { itemInfo ->
            itemInfo.index == playingIndex &&
                itemInfo.offset >= layout.viewportStartOffset &&
                itemInfo.offset + itemInfo.size <= layout.viewportEndOffset
        }
        if (!visible) {
            changedByApp = true
            try {
                // For row 7 this targets row 5, so the playing row sits third. The finally block
                // clears the flag even if the scroll is cancelled.
                state.scrollToItem((playingIndex - 2).coerceAtLeast(0))
            } finally {
                changedByApp = false
            }
        }
    }
}
