/*
 * Turns removeSelection into a no-argument callback by capturing the twenty state holders and
 * services it needs at construction. Because the callback takes nothing, every input
 * removeSelection works from, such as the selected-track map, the undo holders and the hidden-row
 * set, comes from these shared holders, so their values at the moment of invocation decide the
 * outcome.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class RemoveSelectionHandler(
    private val playlists: BreakPlaylistStore,
    private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    private val searchSong: MutableState<Boolean>,
    private val page: MutableState<String>,
    private val currentPlaylist: MutableIntState,
    private val homeOwner: BreakMonsterModel,
    private val searchRevision: MutableIntState,
    private val undoRemoval: MutableState<TeraPendingRemoval?>,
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
    private val rangeArmed: MutableState<Boolean>,
    private val rangeAnchorUri: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional: the MutableIntState trio currentPlaylist, searchRevision and
        // undoSecondsRemaining, and the several MutableState<Boolean> holders, can be swapped
        // without a compile error, so keep this order matching removeSelection.
        removeSelection(
            playlists,
            selectedTracks,
            searchSong,
            page,
            currentPlaylist,
            homeOwner,
            searchRevision,
            undoRemoval,
            searchResults,
            hiddenRows,
            undoSecondsRemaining,
            undoBlankFlash,
            notice,
            batchSwipeReveal,
            songInfoOpen,
            quickAddToPlPicker,
            quickSingleEntry,
            selectMultiple,
            rangeArmed,
            rangeAnchorUri
        )
    }
}
