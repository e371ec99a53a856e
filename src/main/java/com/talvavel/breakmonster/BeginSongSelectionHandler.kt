/*
 * Adapts beginSongSelection to the one-argument callback type (BreakPlaylistEntry) -> Unit by
 * holding the search, keyboard and selection state holders and passing them, together with each
 * entry it receives, to that function.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class BeginSongSelectionHandler(
    private val listSearch: TeraInlineListSearch,
    private val listSearchKeyboard: SoftwareKeyboardController,
    private val multiSaving: MutableState<Boolean>,
    private val selectMultiple: MutableState<Boolean>,
    private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    private val rangeArmed: MutableState<Boolean>,
    private val rangeAnchorUri: MutableState<String?>
) : (BreakPlaylistEntry) -> Unit {
    override fun invoke(entry: BreakPlaylistEntry) {
        // Arguments go by position, and selectMultiple, rangeArmed and multiSaving all share the
        // type MutableState<Boolean>, so reordering them still compiles but hands the callee the
        // wrong flag.
        beginSongSelection(
            listSearch,
            listSearchKeyboard,
            multiSaving,
            selectMultiple,
            selectedTracks,
            rangeArmed,
            rangeAnchorUri,
            entry
        )
    }
}
