package com.talvavel.breakmonster

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class OpenQuickAddAction(
    private val entry: BreakPlaylistEntry,

    private val playlists: BreakPlaylistStore,

    private val selectMultiple: MutableState<Boolean>,

    private val quickSingleEntry: MutableState<BreakPlaylistEntry?>,

    private val quickSingleSource: MutableIntState,

    private val quickAddToPlPicker: MutableState<Boolean>
) : () -> Unit {
    /**
     * queueIndex is read when the callback fires, not at construction, so it reflects the store at
     * that moment.
     */
    override fun invoke() = openQuickAdd(selectMultiple, quickSingleEntry, quickSingleSource, quickAddToPlPicker, entry, playlists.queueIndex)
}
