/*
 * Opens the quick add-to-playlist picker for one row by calling openQuickAdd with the selection
 * and picker state and a TERA_LOCAL playlist entry built from that row.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class TalvavelAppQuickAddAction(
    private val song: BreakItem, private val selectMultiple: MutableState<Boolean>, private val quickSingleEntry: MutableState<BreakPlaylistEntry?>, private val quickSingleSource: MutableIntState, private val quickAddToPlPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The entry is rebuilt on every call, so it reflects the row's fields at tap time.
        openQuickAdd(selectMultiple, quickSingleEntry, quickSingleSource, quickAddToPlPicker, BreakPlaylistEntry(song.name, song.file.uri.toString(), song.isYoutube, sourceKind = "TERA_LOCAL"), -1)
    }
}
