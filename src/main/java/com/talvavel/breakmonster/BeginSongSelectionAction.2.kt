package com.talvavel.breakmonster

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Binds one row's entry to the shared selection state as a no-argument callback. State is passed
 * as handles, so the called function sees current values.
 */
internal class BeginSongSelectionAction(
    private val entry: BreakPlaylistEntry,

    private val listSearch: TeraInlineListSearch,

    private val listSearchKeyboard: SoftwareKeyboardController?,

    private val multiSaving: MutableState<Boolean>,

    private val selectMultiple: MutableState<Boolean>,

    private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,

    private val rangeArmed: MutableState<Boolean>,

    private val rangeAnchorUri: MutableState<String?>
) : () -> Unit {
    override fun invoke() = beginSongSelection(listSearch, listSearchKeyboard, multiSaving, selectMultiple, selectedTracks, rangeArmed, rangeAnchorUri, entry)
}
