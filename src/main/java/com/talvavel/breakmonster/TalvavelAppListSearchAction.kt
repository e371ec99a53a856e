/*
 * Turns one library row into a zero-argument callback that starts song selection. It builds a
 * playlist entry from the row's name, URI string and YouTube flag, with source kind TERA_LOCAL,
 * and passes it to beginSongSelection along with the search, keyboard, loading and selection
 * state.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class TalvavelAppListSearchAction(
    private val song: BreakItem, private val listSearch: TeraInlineListSearch, private val listSearchKeyboard: SoftwareKeyboardController?, private val songBankLoading: MutableState<Boolean>, private val selectMultiple: MutableState<Boolean>, private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>, private val rangeArmed: MutableState<Boolean>, private val rangeAnchorUri: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        beginSongSelection(listSearch, listSearchKeyboard, songBankLoading, selectMultiple, selectedTracks, rangeArmed, rangeAnchorUri, BreakPlaylistEntry(song.name, song.file.uri.toString(), song.isYoutube, sourceKind = "TERA_LOCAL"))
    }
}
