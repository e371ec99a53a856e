package com.talvavel.breakmonster

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class OpenQuickAddAction(
    private val song: TalvavelDiscovery.Track,
    private val selectMultiple: MutableState<Boolean>,
    private val quickSingleEntry: MutableState<BreakPlaylistEntry?>,
    private val quickSingleSource: MutableIntState,
    private val quickAddToPlPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Builds the same discovery entry as the removal and selection actions. The -10 is a fixed
        // argument, not taken from song.
        talvavelAppOpenQuickAdd(selectMultiple, quickSingleEntry, quickSingleSource, quickAddToPlPicker, BreakPlaylistEntry(song.title, song.url, true, false, "TERA_HOME_DISCOVERY", 0, song.id), -10)
    }
}

internal class OpenEntryQuickAddAction(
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
