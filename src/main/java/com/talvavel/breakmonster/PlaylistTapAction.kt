/*
 * Turns a tap on a playlist into either opening it or changing the multi-selection, and
 * PlaylistTapAction wraps that shared logic as a semantics click action.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableState

internal class PlaylistTapAction(
    private val index: Int,
    private val onOpen: (Int) -> Unit,
    private val indices: List<Int>,
    private val pinned: Set<Int>,
    private val selected: MutableState<Set<Int>>,
    private val mergeArmed: MutableState<Boolean>,
    private val longPressedPlaylist: MutableState<Int?>
): () -> Boolean {
    override fun invoke(): Boolean {
        selectTap(onOpen, indices, pinned, selected, mergeArmed, longPressedPlaylist, index)
        // Returning true reports the click as handled to the semantics framework.
        return true
    }
}

/** TeraPlaylistPicker's tap: opens the playlist unless a selection or merge is under way, else toggles it. */
internal fun selectTap(
    onOpen: (Int) -> Unit,
    indices: List<Int>,
    pinned: Set<Int>,
    selected: MutableState<Set<Int>>,
    mergeArmed: MutableState<Boolean>,
    longPressedPlaylist: MutableState<Int?>,
    index: Int,
) {
    if (selected.value.isEmpty() && !mergeArmed.value) return onOpen(index)
    selected.value = TeraPlaylistSmartSelection.toggle(selected.value, index, indices, pinned)
    // For example, with longPressedPlaylist at 3, a tap on 3 that leaves 3 out of the new
    // selection resets the marker to null, while a tap on another index keeps it.
    if (index == longPressedPlaylist.value && index !in selected.value) longPressedPlaylist.value = null
}
