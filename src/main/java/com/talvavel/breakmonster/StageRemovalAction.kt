/*
 * Function objects that stage a single-item removal through stageRemoval. That function receives
 * the undo, search, selection and picker state, plus one entry in a list and a removal scope.
 * StageRemovalAction builds the entry from a discovery track and takes its scope from
 * visibleRemovalScope. StageEntryRemovalAction reuses an existing entry and takes its scope from
 * searchRemovalScope. Both pass -1 in the same position and a one-element list, so each invocation
 * stages exactly one entry.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class StageRemovalAction(
    private val song: TalvavelDiscovery.Track,
    private val playlists: BreakPlaylistStore,
    private val page: MutableState<String>,
    private val currentPlaylist: MutableIntState,
    private val homeOwner: BreakMonsterModel,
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
    private val rangeAnchorUri: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // visibleRemovalScope is evaluated on every invoke from page and currentPlaylist. The
        // removal therefore targets whatever view is showing when the action runs, not the view
        // present when it was constructed.
        stageRemoval(undoRemoval, playlists, searchRevision, searchResults, hiddenRows, undoSecondsRemaining, undoBlankFlash, notice, batchSwipeReveal, songInfoOpen, quickAddToPlPicker, quickSingleEntry, selectMultiple, selectedTracks, rangeArmed, rangeAnchorUri, -1, listOf(BreakPlaylistEntry(song.title, song.url, true, false, "TERA_HOME_DISCOVERY", 0, song.id)), visibleRemovalScope(playlists, page, currentPlaylist, homeOwner))
    }
}

/**
 * Unlike StageRemovalAction it captures no page, currentPlaylist or homeOwner, because its scope
 * is derived only from searchRevision.
 */
internal class StageEntryRemovalAction(
    private val entry: BreakPlaylistEntry,
    private val searchRevision: MutableIntState,
    private val undoRemoval: MutableState<TeraPendingRemoval?>,
    private val playlists: BreakPlaylistStore,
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
    private val rangeAnchorUri: MutableState<String?>,
) : () -> Unit {
    /**
     * searchRevision goes to stageRemoval twice: once as the state holder itself, and once through
     * searchRemovalScope. Kotlin evaluates arguments left to right, so that scope is computed
     * before stageRemoval begins.
     */
    override fun invoke() = stageRemoval(
        undoRemoval,
        playlists,
        searchRevision,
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
        selectedTracks,
        rangeArmed,
        rangeAnchorUri,
        -1, listOf(entry),
        searchRemovalScope(searchRevision),
    )
}
