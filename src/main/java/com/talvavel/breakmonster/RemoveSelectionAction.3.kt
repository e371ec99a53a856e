/*
 * Packages the selection-removal call as a no-argument function object, so it can serve directly
 * as a click handler. It captures the playlist store, the home model and many Compose state
 * holders, including the selection map, search results and revision, hidden rows and the undo
 * countdown state. On each invoke it forwards every one of them unchanged to removeSelection.
 * Nothing is read or copied here, so each call works on whatever those states hold at that moment.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class RemoveSelectionAction(
    private val playlists: BreakPlaylistStore,
    private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    private val searchSong: MutableState<Boolean>,
    private val page: MutableState<String>,
    private val currentPlaylist: MutableIntState,
    private val homeOwner: BreakMonsterModel,
    private val searchRevision: MutableIntState,
    private val undoRemoval: MutableState<TeraPendingRemoval?>,
    private val searchResults: MutableState<List<TalvavelDiscovery.Track>?>,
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
    private val rangeAnchorUri: MutableState<String?>,
) : () -> Unit {
    /**
     * Nothing is checked before forwarding, so an empty selection map reaches removeSelection as
     * it is, and removeSelection decides how to handle it.
     */
    override fun invoke() {
        removeSelection(
            playlists = playlists,
            selectedTracks = selectedTracks,
            searchSong = searchSong,
            page = page,
            currentPlaylist = currentPlaylist,
            homeOwner = homeOwner,
            searchRevision = searchRevision,
            undoRemoval = undoRemoval,
            searchResults = searchResults,
            hiddenRows = hiddenRows,
            undoSecondsRemaining = undoSecondsRemaining,
            undoBlankFlash = undoBlankFlash,
            notice = notice,
            batchSwipeReveal = batchSwipeReveal,
            songInfoOpen = songInfoOpen,
            quickAddToPlPicker = quickAddToPlPicker,
            quickSingleEntry = quickSingleEntry,
            selectMultiple = selectMultiple,
            rangeArmed = rangeArmed,
            rangeAnchorUri = rangeAnchorUri,
        )
    }
}
