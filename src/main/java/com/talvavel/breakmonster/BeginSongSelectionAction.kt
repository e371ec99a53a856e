package com.talvavel.breakmonster

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Starts multi-select from one discovery track. listSearchKeyboard may be null and is forwarded as
 * given.
 */
internal class BeginSongSelectionAction(
    private val song: TalvavelDiscovery.Track,
    private val listSearch: TeraInlineListSearch,
    private val listSearchKeyboard: SoftwareKeyboardController?,
    private val multiSaving: MutableState<Boolean>,
    private val selectMultiple: MutableState<Boolean>,
    private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    private val rangeArmed: MutableState<Boolean>,
    private val rangeAnchorUri: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Keep these entry fields in step with StageRemovalAction and OpenQuickAddAction, so one
        // track is described the same way in every flow.
        talvavelAppBeginSongSelection(listSearch, listSearchKeyboard, multiSaving, selectMultiple, selectedTracks, rangeArmed, rangeAnchorUri, BreakPlaylistEntry(song.title, song.url, true, false, "TERA_HOME_DISCOVERY", 0, song.id))
    }
}

/**
 * Binds one row's entry to the shared selection state as a no-argument callback. State is passed
 * as handles, so the called function sees current values.
 */
internal class BeginEntrySelectionAction(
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
