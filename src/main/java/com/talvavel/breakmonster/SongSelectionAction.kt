/*
 * Starts a selection from one song. On invoke it builds a playlist entry for the song and passes
 * it to beginSongSelection, together with the inline list search, the keyboard controller and the
 * selection state holders.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

private class SongSelectionAction(
    private val song: BreakItem,
    private val listSearch: TeraInlineListSearch,
    private val listSearchKeyboard: SoftwareKeyboardController?,
    private val multiSaving: MutableState<Boolean>,
    private val selectMultiple: MutableState<Boolean>,
    private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    private val rangeArmed: MutableState<Boolean>,
    private val rangeAnchorUri: MutableState<String?>,
) : () -> Unit {
    /**
     * A new entry is built on each call from the song's name, URI string and isYoutube flag, with
     * source kind TERA_LOCAL. The keyboard controller is nullable and is forwarded as it is.
     */
    override fun invoke() {
        beginSongSelection(
            listSearch = listSearch,
            listSearchKeyboard = listSearchKeyboard,
            multiSaving = multiSaving,
            selectMultiple = selectMultiple,
            selectedTracks = selectedTracks,
            rangeArmed = rangeArmed,
            rangeAnchorUri = rangeAnchorUri,
            entry = BreakPlaylistEntry(song.name, song.file.uri.toString(), song.isYoutube, sourceKind = "TERA_LOCAL"),
        )
    }
}
