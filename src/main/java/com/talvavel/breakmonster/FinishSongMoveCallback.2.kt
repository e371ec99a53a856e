package com.talvavel.breakmonster

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

/** Passes the flag it is called with on to [finishSongMove] together with the captured state. */
class FinishSongMoveCallback(
    private val songMove: TeraSongMoveController,
    private val playlists: BreakPlaylistStore,
    private val reorderHelpPrefs: SharedPreferences,
    private val rowsReordered: MutableState<Boolean>,
    private val pendingNewSongDrop: MutableState<Pair<Int, String>?>,
    private val notice: MutableState<String>
) : (Boolean) -> Unit {
    /**
     * Holds the MutableState boxes rather than their values, so finishSongMove sees whatever they
     * contain when this fires.
     */
    override fun invoke(confirm: Boolean) {
        // Arguments are positional; confirm must stay last to match finishSongMove's parameter
        // order.
        finishSongMove(
            songMove, playlists, reorderHelpPrefs, rowsReordered,
            pendingNewSongDrop, notice, confirm
        )
    }
}
