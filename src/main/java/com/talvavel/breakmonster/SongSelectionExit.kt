/*
 * Bundles the seven selection-related states so a caller can leave song selection with one run()
 * call, which forwards them all to exitSongSelection.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableState

/**
 * Leaves song selection mode.
 */
internal class SongSelectionExit(
    private val songInfoOpen: MutableState<Boolean>,
    private val quickAddToPlPicker: MutableState<Boolean>,
    private val quickSingleEntry: MutableState<BreakPlaylistEntry?>,
    private val selectMultiple: MutableState<Boolean>,
    private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    private val rangeArmed: MutableState<Boolean>,
    private val rangeAnchorUri: MutableState<String?>
) {
    /**
     * The states are passed positionally and several are MutableState<Boolean>, so their order
     * must stay matched to exitSongSelection's parameters or the wrong flags get handed over.
     */
    fun run() = exitSongSelection(
        songInfoOpen, quickAddToPlPicker, quickSingleEntry, selectMultiple,
        selectedTracks, rangeArmed, rangeAnchorUri
    )
}
