/*
 * Packages one entry's swipe removal as a no-argument action that forwards the entry, the undo
 * countdown and flash state, search results and revision, hidden rows and the selection and range
 * state to swipeRemoveWithUndo.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SwipeRemoveAction(
    private val playlists: BreakPlaylistStore,

    private val entry: BreakPlaylistEntry,

    private val undoRemoval: MutableState<TeraPendingRemoval?>,

    private val searchRevision: MutableIntState,

    private val searchResults: MutableState<List<TalvavelDiscovery.Track>>,

    private val hiddenRows: MutableState<Set<String>>,

    private val undoSecondsRemaining: MutableIntState,

    private val undoBlankFlash: MutableState<Boolean>,

    private val notice: MutableState<String?>,

    private val batchSwipeReveal: MutableFloatState,

    private val songInfoOpen: MutableState<Boolean>,

    private val quickAddToPlPicker: MutableState<Boolean>,

    private val quickSingleEntry: MutableState<BreakPlaylistEntry?>,

    private val selectMultiple: MutableState<Boolean>,

    private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,

    private val rangeArmed: MutableState<Boolean>,

    private val rangeAnchorUri: MutableState<String?>
) : () -> Unit {
    /**
     * The queue index is read from playlists at each invoke rather than at construction, so the
     * call gets whatever queue index is current when the action runs.
     */
    override fun invoke() = swipeRemoveWithUndo(playlists, undoRemoval, searchRevision, searchResults, hiddenRows, undoSecondsRemaining, undoBlankFlash, notice, batchSwipeReveal, songInfoOpen, quickAddToPlPicker, quickSingleEntry, selectMultiple, selectedTracks, rangeArmed, rangeAnchorUri, playlists.queueIndex, entry)
}
