/*
 * Wraps a call to finishBatchMove as a (Boolean) -> Unit object. The store, the model, the
 * context, the scope and the Compose state holders given at construction stay with it, so the
 * caller supplies only the flag. The holders are stored, not their values, so the call acts on
 * whatever the shared state holds when it runs.
 */
package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Finishes the pending batch move, passing the captured state and the boolean flag through. */
internal class FinishBatchMoveCallback(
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
    private val rangeAnchorUri: MutableState<String?>
) : (Boolean) -> Unit {
    /**
     * Arguments are passed by position, and several share a type, such as the
     * MutableState<Boolean> holders. A swapped pair would still compile, so keep this list in
     * finishBatchMove's parameter order, with copy passed last and unchanged.
     */
    override fun invoke(copy: Boolean) = finishBatchMove(
        songMove,
        batchSwipeReveal,
        playlistName,
        playlistNameDialog,
        playlists,
        scope,
        searchSong,
        page,
        currentPlaylist,
        homeOwner,
        selectedTracks,
        notice,
        context,
        multiSaving,
        multiSaveProgress,
        songInfoOpen,
        quickAddToPlPicker,
        quickSingleEntry,
        selectMultiple,
        rangeArmed,
        rangeAnchorUri,
        copy,
    )
}
