package com.talvavel.breakmonster

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class SongQuickAddAction(
    private val song: BreakItem,
    private val selectMultiple: MutableState<Boolean>,
    private val quickSingleEntry: MutableState<BreakPlaylistEntry?>,
    private val quickSingleSource: MutableIntState,
    private val quickAddToPlPicker: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Builds the single entry the same way as the select and removal actions, so the quick-add
     * picker sees the same key and source.
     */
    override fun invoke() {
        openQuickAdd(selectMultiple, quickSingleEntry, quickSingleSource, quickAddToPlPicker, BreakPlaylistEntry(song.name, song.file.uri.toString(), song.isYoutube, sourceKind = "TERA_LOCAL"), -12)
    }
}
