/*
 * Packages every argument of playlistGridItems into an object that works as a LazyGridScope
 * content lambda, so the grid's items are emitted by calling it on the grid scope.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Mutable holders are kept as holders, so playlistGridItems receives the holders for selection,
 * drag and drop target rather than snapshots of their values.
 */
class PlaylistGridBuilder(
    private val playlists: List<LoadedPlaylist>,
    private val openIndex: Int?,
    private val tablet: Boolean,
    private val columns: Int,
    private val onOpen: (Int) -> Unit,
    private val indices: List<Int>,
    private val pinned: Set<Int>,
    private val selected: MutableState<Set<Int>>,
    private val mergeArmed: MutableState<Boolean>,
    private val pressed: State<Int?>,
    private val longPressedPlaylist: MutableState<Int?>,
    private val dragging: MutableState<Int?>,
    private val onReorder: (Int) -> Unit,
    private val dropTarget: MutableState<Int?>,
    private val onCreate: () -> Unit
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) = with(scope) {
        playlistGridItems(
            playlists, openIndex, tablet, columns,
            onOpen, indices, pinned, selected, mergeArmed, pressed, longPressedPlaylist, dragging,
            onReorder, dropTarget, onCreate
        )
    }
}
