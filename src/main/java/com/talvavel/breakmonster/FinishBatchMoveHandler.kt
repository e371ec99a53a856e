/*
 * Packages twenty-one pieces of screen state and services into a (Boolean) -> Unit callback that
 * forwards them, plus the success flag, to finishBatchMove. The holders are Compose state objects,
 * so whatever finishBatchMove writes through them reaches any other handler built from the same
 * instances and any composition reading them. Only the flag varies per call; everything else is
 * bound when the handler is constructed.
 */
package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FinishBatchMoveHandler(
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
    override fun invoke(success: Boolean) {
        // The call order must match finishBatchMove's parameter list exactly; many arguments share
        // a type (searchSong, multiSaving, songInfoOpen, quickAddToPlPicker, selectMultiple and
        // rangeArmed are all MutableState<Boolean>), so a swap compiles yet routes state to the
        // wrong place.
        finishBatchMove(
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
            success
        )
    }
}
