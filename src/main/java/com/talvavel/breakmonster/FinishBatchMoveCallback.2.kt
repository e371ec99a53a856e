/*
 * Adapts finishBatchMove to a (Boolean) -> Unit, so an instance can stand wherever a one-flag
 * callback is expected. The constructor captures the song-move controller, the playlist store, the
 * coroutine scope, the model, the context and the Compose state holders. Each invoke hands all of
 * them, together with the received flag, to finishBatchMove.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableState

/** Passes the flag it is called with on to [finishBatchMove] together with the captured state. */
class FinishBatchMoveCallback(
    private val songMove: TeraSongMoveController,
    private val batchSwipeReveal: androidx.compose.runtime.MutableFloatState,
    private val playlistName: MutableState<String>,
    private val playlistNameDialog: MutableState<String>,
    private val playlists: BreakPlaylistStore,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val searchSong: MutableState<Boolean>,
    private val page: MutableState<String>,
    private val currentPlaylist: androidx.compose.runtime.MutableIntState,
    private val homeOwner: com.talvavel.breakmonster.BreakMonsterModel,
    private val selectedTracks: MutableState<Map<String, com.talvavel.breakmonster.BreakPlaylistEntry>>,
    private val notice: MutableState<String>,
    private val context: android.content.Context,
    private val multiSaving: MutableState<Boolean>,
    private val multiSaveProgress: MutableState<Float>,
    private val songInfoOpen: MutableState<Boolean>,
    private val quickAddToPlPicker: MutableState<Boolean>,
    private val quickSingleEntry: MutableState<com.talvavel.breakmonster.BreakPlaylistEntry?>,
    private val selectMultiple: MutableState<Boolean>,
    private val rangeArmed: MutableState<Boolean>,
    private val rangeAnchorUri: MutableState<String?>
) : (Boolean) -> Unit {
    /**
     * Can be called any number of times. Each call forwards the holder objects themselves rather
     * than their values at construction, so the callee works with whatever they hold at that
     * moment.
     */
    override fun invoke(confirm: Boolean) {
        // Arguments are positional, so this list must follow finishBatchMove's parameter order,
        // with confirm last. Several neighbours share a type, such as playlistName and
        // playlistNameDialog, so swapping a pair need not fail to compile.
        finishBatchMove(
            songMove, batchSwipeReveal,
            playlistName, playlistNameDialog, playlists, scope, searchSong,
            page, currentPlaylist, homeOwner, selectedTracks,
            notice, context, multiSaving, multiSaveProgress, songInfoOpen,
            quickAddToPlPicker, quickSingleEntry, selectMultiple,
            rangeArmed, rangeAnchorUri, confirm
        )
    }
}
