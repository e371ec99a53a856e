/*
 * Wraps the batch-move completion call in a function object that takes one Boolean. The
 * constructor captures the move controller, playlist store, coroutine scope, context and many
 * Compose state holders. Each invoke passes all of them unchanged to finishBatchMove, along with
 * the Boolean given at call time, so the callee reads and writes the same state the screen
 * observes. Because the holders themselves are captured rather than their values, a later call
 * sees whatever those states hold at that moment.
 */
package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * As a (Boolean) -> Unit, an instance can be passed wherever that function type is expected.
 * Writes the callee makes through these MutableState holders recompose the composables that read
 * them.
 */
private class BatchMoveFinisher(
    private val controller: TeraSongMoveController,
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
     * undoAfter is the only input that changes per call; everything else is fixed at construction.
     */
    override fun invoke(undoAfter: Boolean) {
        finishBatchMove(
            controller = controller,
            batchSwipeReveal = batchSwipeReveal,
            playlistName = playlistName,
            playlistNameDialog = playlistNameDialog,
            playlists = playlists,
            scope = scope,
            searchSong = searchSong,
            page = page,
            currentPlaylist = currentPlaylist,
            homeOwner = homeOwner,
            selectedTracks = selectedTracks,
            notice = notice,
            context = context,
            multiSaving = multiSaving,
            multiSaveProgress = multiSaveProgress,
            songInfoOpen = songInfoOpen,
            quickAddToPlPicker = quickAddToPlPicker,
            quickSingleEntry = quickSingleEntry,
            selectMultiple = selectMultiple,
            rangeArmed = rangeArmed,
            rangeAnchorUri = rangeAnchorUri,
            undoAfter = undoAfter,
        )
    }
}
