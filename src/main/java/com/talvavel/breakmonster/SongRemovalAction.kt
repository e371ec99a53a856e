/*
 * Stages the removal of one song when called, by building a one-entry removal list and passing it
 * to stageRemoval. The removal scope comes from visibleRemovalScope, using the current page,
 * playlist index and home owner. The undo countdown, flash, notice, search, hidden-row, swipe,
 * picker and multi-select states are passed along unchanged. stageRemoval receives them and can
 * update them, while this class holds only references and keeps no state itself.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Every property is a reference to shared mutable state, so a call works on the current contents
 * and not on copies made when the action was built.
 */
internal class SongRemovalAction(
    private val song: BreakItem,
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
        // visibleRemovalScope is evaluated inside invoke, so the scope reflects page and
        // currentPlaylist at the moment of the tap rather than when the action was created. The
        // entry is rebuilt on every call with sourceKind "TERA_LOCAL", matching the entry shape
        // that SongSelectAction hands to selectTrack.
        stageRemoval(undoRemoval, playlists, searchRevision, searchResults, hiddenRows, undoSecondsRemaining, undoBlankFlash, notice, batchSwipeReveal, songInfoOpen, quickAddToPlPicker, quickSingleEntry, selectMultiple, selectedTracks, rangeArmed, rangeAnchorUri, -1, listOf(BreakPlaylistEntry(song.name, song.file.uri.toString(), song.isYoutube, sourceKind = "TERA_LOCAL")), visibleRemovalScope(playlists, page, currentPlaylist, homeOwner))
    }
}
