/*
 * A no-argument callback that holds a playlist store, a model and eighteen Compose state holders,
 * and hands all twenty of them, in the same order, to removeSelection when invoked. It does no
 * work of its own beyond forwarding.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * The state holders are kept as references, not as copies of their values, so each call sees
 * whatever the states contain at that moment. Writes made through them reach every other user of
 * the same state objects.
 */
internal class RemoveSelectionAction(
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
    private val notice: MutableState<String>,
    private val batchSwipeReveal: MutableFloatState,
    private val songInfoOpen: MutableState<Boolean>,
    private val quickAddToPlPicker: MutableState<Boolean>,
    private val quickSingleEntry: MutableState<BreakPlaylistEntry?>,
    private val selectMultiple: MutableState<Boolean>,
    private val rangeArmed: MutableState<Boolean>,
    private val rangeAnchorUri: MutableState<String?>,
) : () -> Unit {
    /**
     * The argument order must match removeSelection's parameter list. Several parameters share the
     * type MutableState<Boolean> or MutableIntState, so two swapped arguments would still compile.
     */
    override fun invoke() = removeSelection(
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
        rangeAnchorUri,
    )
}
