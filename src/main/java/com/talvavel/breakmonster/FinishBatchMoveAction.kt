/*
 * Packs everything finishBatchMove needs into a (Boolean) -> Unit, so a batch move or copy can be
 * triggered by passing only the copy flag.
 */
package com.talvavel.breakmonster

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * It keeps the state holders themselves rather than their values, so a later call sees the current
 * selectedTracks map, the current playlist index and the current page.
 */
internal class FinishBatchMoveAction(
    private val songMove: TeraSongMoveController,
    private val batchSwipeReveal: MutableFloatState,
    private val playlistName: MutableState<String>,
    private val playlistNameDialog: MutableState<String?>,
    private val playlists: BreakPlaylistStore,
    private val scope: CoroutineScope,
    private val searchSong: MutableState<Boolean>,
    private val page: MutableState<String>,
    private val currentPlaylist: MutableIntState,
    private val homeOwner: BreakMonsterModel,
    private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    private val notice: MutableState<String?>,
    private val context: Context,
    private val multiSaving: MutableState<Boolean>,
    private val multiSaveProgress: MutableState<Float?>,
    private val songInfoOpen: MutableState<Boolean>,
    private val quickAddToPlPicker: MutableState<Boolean>,
    private val quickSingleEntry: MutableState<BreakPlaylistEntry?>,
    private val selectMultiple: MutableState<Boolean>,
    private val rangeArmed: MutableState<Boolean>,
    private val rangeAnchorUri: MutableState<String?>,
) : (Boolean) -> Unit {
    /**
     * copy is forwarded as the last argument, and finishBatchMove decides what it changes. The
     * call is positional and many parameters share the type MutableState<Boolean>, so reordering
     * them would compile but mix up the state.
     */
    override fun invoke(copy: Boolean) {
        finishBatchMove(songMove, batchSwipeReveal, playlistName, playlistNameDialog, playlists, scope, searchSong, page, currentPlaylist, homeOwner, selectedTracks, notice, context, multiSaving, multiSaveProgress, songInfoOpen, quickAddToPlPicker, quickSingleEntry, selectMultiple, rangeArmed, rangeAnchorUri, copy)
    }
}
