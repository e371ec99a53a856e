/*
 * Wraps openQuickAdd as a (BreakPlaylistEntry, Int) -> Unit callback, binding the multi-select
 * flag and the quick-add entry, source index and picker holders so a caller supplies only the
 * entry and its index.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class OpenQuickAddHandler(
    private val selectMultiple: MutableState<Boolean>,
    private val quickSingleEntry: MutableState<BreakPlaylistEntry?>,
    private val quickSingleSource: MutableIntState,
    private val quickAddToPlPicker: MutableState<Boolean>
) : (BreakPlaylistEntry, Int) -> Unit {
    override fun invoke(entry: BreakPlaylistEntry, index: Int) {
        // The per-call entry and index are forwarded last, after the bound holders.
        openQuickAdd(
            selectMultiple,
            quickSingleEntry,
            quickSingleSource,
            quickAddToPlPicker,
            entry,
            index
        )
    }
}
