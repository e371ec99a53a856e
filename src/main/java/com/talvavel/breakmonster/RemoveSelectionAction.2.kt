/*
 * Wraps removeSelection as a no-argument () -> Unit, so one instance can be handed to any caller
 * that expects a plain action. The constructor captures the playlist store, the model and the
 * Compose state holders that removeSelection takes, and invoke passes all of them on unchanged.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableState

/** Calls [removeSelection] with the captured state. */
class RemoveSelectionAction(
    private val playlists: BreakPlaylistStore,
    private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    private val searchSong: MutableState<Boolean>,
    private val page: MutableState<String>,
    private val currentPlaylist: androidx.compose.runtime.MutableIntState,
    private val homeOwner: com.talvavel.breakmonster.BreakMonsterModel,
    private val searchRevision: androidx.compose.runtime.MutableIntState,
    private val undoRemoval: MutableState<com.talvavel.breakmonster.TeraPendingRemoval?>,
    private val searchResults: MutableState<List<com.talvavel.breakmonster.TalvavelDiscovery.Track>>,
    private val hiddenRows: MutableState<Set<String>>,
    private val undoSecondsRemaining: androidx.compose.runtime.MutableIntState,
    private val undoBlankFlash: MutableState<Boolean>,
    private val notice: MutableState<String>,
    private val batchSwipeReveal: androidx.compose.runtime.MutableFloatState,
    private val songInfoOpen: MutableState<Boolean>,
    private val quickAddToPlPicker: MutableState<Boolean>,
    private val quickSingleEntry: MutableState<com.talvavel.breakmonster.BreakPlaylistEntry?>,
    private val selectMultiple: MutableState<Boolean>,
    private val rangeArmed: MutableState<Boolean>,
    private val rangeAnchorUri: MutableState<String?>
) : () -> Unit {
    /**
     * Takes no input, so everything removeSelection works on comes from the holders captured at
     * construction. Each call passes those holders, not copies of their values.
     */
    override fun invoke() {
        // Positional arguments must match removeSelection's parameter order. Six captured fields
        // are MutableState<Boolean> and three are MutableIntState, so moving one among same-typed
        // neighbours can still compile if the matching parameters share those types.
        removeSelection(
            playlists, selectedTracks, searchSong,
            page, currentPlaylist, homeOwner, searchRevision,
            undoRemoval, searchResults, hiddenRows, undoSecondsRemaining,
            undoBlankFlash, notice, batchSwipeReveal, songInfoOpen,
            quickAddToPlPicker, quickSingleEntry, selectMultiple,
            rangeArmed, rangeAnchorUri
        )
    }
}
