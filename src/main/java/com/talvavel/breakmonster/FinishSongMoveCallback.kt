/*
 * Wraps the top-level finishSongMove call as a (Boolean) -> Unit value, so callers end a song move
 * by passing only the commit flag while every other argument stays captured from construction.
 */
package com.talvavel.breakmonster

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlin.Pair

internal class FinishSongMoveCallback(
    private val songMove: TeraSongMoveController,

    private val playlists: BreakPlaylistStore,

    private val reorderHelpPrefs: SharedPreferences,

    private val rowsReordered: MutableState<Boolean>,

    private val pendingNewSongDrop: MutableState<Pair<Int, String>?>,

    private val notice: MutableState<String?>
) : (Boolean) -> Unit {
    override fun invoke(commit: Boolean) = finishSongMove(songMove, playlists, reorderHelpPrefs, rowsReordered, pendingNewSongDrop, notice, commit)
}
