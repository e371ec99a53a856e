/*
 * Exposes transferSingleToPlaylist as a (BreakPlaylistEntry, Int, Int) -> Unit callback, binding
 * the playlist store, coroutine scope, context and the selection, name-dialog and notice holders.
 * Each call supplies the entry plus two indices, which are forwarded last, after the bound values.
 */
package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class TransferSingleToPlaylistHandler(
    private val playlists: BreakPlaylistStore,
    private val scope: CoroutineScope,
    private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    private val selectMultiple: MutableState<Boolean>,
    private val playlistName: MutableState<String>,
    private val playlistNameDialog: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val context: Context
) : (BreakPlaylistEntry, Int, Int) -> Unit {
    /**
     * index and targetIndex are both Int and passed on in that order, so swapping them at a call
     * site compiles silently.
     */
    override fun invoke(entry: BreakPlaylistEntry, index: Int, targetIndex: Int) {
        transferSingleToPlaylist(
            playlists,
            scope,
            selectedTracks,
            selectMultiple,
            playlistName,
            playlistNameDialog,
            notice,
            context,
            entry,
            index,
            targetIndex
        )
    }
}
