/*
 * Exposes a playlist tile's click to accessibility services as a labelled action that reuses the
 * visible tap handling, passing the shared selection, merge and long-press state holders through.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.onClick

internal class PlaylistClickSemantics(
    private val index: Int,
    private val onOpen: (Int) -> Unit,
    private val indices: List<Int>,
    private val pinned: Set<Int>,
    private val selected: MutableState<Set<Int>>,
    private val mergeArmed: MutableState<Boolean>,
    private val longPressedPlaylist: MutableState<Int?>
): (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // The action receives the state holders themselves, so it reads their current values when
        // it is triggered.
        semantics.onClick(
            label = "Open or select playlist",
            action = PlaylistTapAction(index, onOpen, indices, pinned, selected, mergeArmed, longPressedPlaylist)
        )
    }
}
