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
        // Always reports the semantics click as handled, whatever selectTap did.
        return true
    }
}
