package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Renders one row of a track list. It holds the list, the shared state holders and the stores the
 * row's handlers need, so each call only has to supply the position. The same holders and maps are
 * passed on to every handler, so a write made by one handler is seen by the others and by the next
 * composition of every row built from this instance. The class does not copy items, so it reads
 * the list's contents as they are at each call.
 */
class TalvavelAppItemsIndexedLambda(
    private val items: List<TalvavelDiscovery.Track>,
    private val songMoveInlined: TeraSongMoveController,
    private val audibleVideoIdInlined: String,
    private val combinedHomeInlined: List<Any>,
    private val listSearchInlined: TeraInlineListSearch,
    private val listSearchKeyboardInlined: SoftwareKeyboardController?,
    private val playlistsInlined: BreakPlaylistStore,
    private val scopeInlined: CoroutineScope,
    private val contextInlined: Context,
    private val knownVideoIdsInlined: SnapshotStateMap<String, Boolean>,
    private val pendingStarStatesInlined: SnapshotStateMap<String, Boolean>,
    private val queueMembershipDelegateInlined: State<Boolean>,
    private val selectMultipleDelegateInlined: MutableState<Boolean>,
    private val selectedTracksDelegateInlined: MutableState<Map<String, Any>>,
    private val undoRemovalDelegateInlined: MutableState<TeraPendingRemoval?>,
    private val pageDelegateInlined: MutableState<Any>,
    private val currentPlaylistDelegateInlined: MutableIntState,
    private val homeOwnerDelegateInlined: BreakMonsterModel,
    private val undoBlankFlashDelegateInlined: MutableState<Boolean>,
    private val batchSwipeRevealDelegateInlined: MutableFloatState,
    private val noticeDelegateInlined: MutableState<Any?>,
    private val rangeArmedDelegateInlined: MutableState<Boolean>,
    private val localCatalogInlined: List<Any>,
    private val modelInlined: BreakMonsterModel,
    private val searchSongDelegateInlined: MutableState<Any?>,
    private val searchResultsDelegateInlined: MutableState<Any>,
    private val localSearchOpenDelegateInlined: MutableState<Any?>,
    private val localSearchTextDelegateInlined: MutableState<String>,
    private val deviceSearchTextDelegateInlined: MutableState<String>,
    private val hiddenRowsDelegateInlined: MutableState<Any>,
    private val homeFileSearchTextDelegateInlined: MutableState<String>,
    private val rangeAnchorUriDelegateInlined: MutableState<String?>,
    private val pendingStarEpochsInlined: MutableMap<String, Long>,
    private val queueMutexInlined: Mutex,
    private val queuePlayedInlined: MutableSet<String>,
    private val searchTextDelegateInlined: MutableState<String>,
    private val sourcePlayedInlined: MutableSet<String>,
    private val playbackIntentEpochDelegateInlined: MutableLongState,
    private val billboardPrefetchJobDelegateInlined: MutableState<Job?>,
    private val billboardNextPendingDelegateInlined: MutableState<Boolean>,
    private val playlistMergeSourcesDelegateInlined: MutableState<Any>,
    private val popupDelegateInlined: MutableState<Any?>,
    private val manualFaderDraggingDelegateInlined: MutableState<Boolean>,
    private val manualFaderAwaitingReleaseDelegateInlined: MutableState<Boolean>,
    private val crossfaderDelegateInlined: MutableFloatState,
    private val autoMixDelegateInlined: MutableState<Boolean>,
    private val crossfadeSecondsDelegateInlined: MutableIntState,
    private val pitchSemitonesDelegateInlined: MutableIntState,
    private val selectedFxDelegateInlined: MutableIntState,
    private val selectedLoopDelegateInlined: MutableState<Any?>,
    private val fxStatusDelegateInlined: MutableState<String?>,
    private val autoMixBeforeFxDelegateInlined: MutableState<Boolean?>,
    private val radioItemsDelegateInlined: MutableState<Any>,
    private val searchRevisionDelegateInlined: MutableIntState,
    private val sourceKnownDelegateInlined: MutableState<Boolean>,
    private val pendingSourceUriDelegateInlined: MutableState<String?>,
    private val playbackBaseItemsDelegateInlined: MutableState<Any>,
    private val baseCursorDelegateInlined: MutableIntState,
    private val playbackOwnerDelegateInlined: MutableState<Any>,
    private val queueSyncPendingDelegateInlined: MutableState<Boolean>,
    private val pendingSyncOwnerDelegateInlined: MutableIntState,
    private val undoSecondsRemainingDelegateInlined: MutableIntState,
    private val songInfoOpenDelegateInlined: MutableState<Any?>,
    private val quickAddToPlPickerDelegateInlined: MutableState<Any?>,
    private val quickSingleEntryDelegateInlined: MutableState<Any?>,
    private val quickSingleSourceDelegateInlined: MutableIntState,
    private val multiSavingDelegateInlined: MutableState<Boolean>,
    private val playlistNameDelegateInlined: MutableState<String>,
    private val playlistNameDialogDelegateInlined: MutableState<Any?>,
    private val multiSaveProgressDelegateInlined: MutableState<Any?>
) {
    // Takes a LazyItemScope and an index, the same inputs as a LazyItemScope.(Int) item lambda, so
    // one instance can render every position of the list. The handler lambdas are created again on
    // every composition and capture that composition's track.
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // index must be between 0 and items.size - 1; anything else makes the list lookup throw.
        // The track's url is used for selection, the move source location, the queue entry and the
        // pending-removal match, while its id is used for the playing check, the queued check and
        // the queue entry's videoId.
        val track = items[index]
        TalvavelSongRow(
            title = track.title,
            modifier = Modifier.teraSongMovePreview(
                controller = songMoveInlined,
                source = -10,
                index = index,
                uri = track.url
            ),
            number = index + 1,
            playing = track.id == audibleVideoIdInlined,
            queued = TalvavelAppQueued(
                knownVideoIds = knownVideoIdsInlined,
                pendingStarStates = pendingStarStatesInlined,
                queueMembership = queueMembershipDelegateInlined,
                videoId = track.id
            ),
            selectionMode = selectMultipleDelegateInlined.value,
            selected = selectedTracksDelegateInlined.value
                .containsKey(track.url),
            moveCount = combinedHomeInlined.size,
            uri = track.url,
            selection = selectedTracksDelegateInlined.value
                .values.toList(),
            onClick = {
                TalvavelAppTrackRowSelect(
                    track = track,
                    selectMultipleState = selectMultipleDelegateInlined,
                    noticeState = noticeDelegateInlined,
                    rangeArmedState = rangeArmedDelegateInlined,
                    selectedState = selectedTracksDelegateInlined,
                    catalogItems = localCatalogInlined,
                    playlists = playlistsInlined,
                    model = modelInlined,
                    combinedHomeItems = combinedHomeInlined,
                    searchSongState = searchSongDelegateInlined,
                    searchResultsState = searchResultsDelegateInlined,
                    searchOpenState = localSearchOpenDelegateInlined,
                    searchTextState = localSearchTextDelegateInlined,
                    pageState = pageDelegateInlined,
                    currentPlaylistState = currentPlaylistDelegateInlined,
                    deviceSearchState = deviceSearchTextDelegateInlined,
                    hiddenRowsState = hiddenRowsDelegateInlined,
                    ownerState = homeOwnerDelegateInlined,
                    fileSearchState = homeFileSearchTextDelegateInlined,
                    rangeAnchorState = rangeAnchorUriDelegateInlined,
                    knownVideoIds = knownVideoIdsInlined,
                    pendingEpochs = pendingStarEpochsInlined,
                    pendingStars = pendingStarStatesInlined,
                    scope = scopeInlined,
                    queueRefreshMutex = queueMutexInlined,
                    context = contextInlined,
                    queuePlayedSnapshot = queuePlayedInlined,
                    searchState = searchTextDelegateInlined,
                    sourcePlayed = sourcePlayedInlined,
                    playbackIntentEpochState = playbackIntentEpochDelegateInlined,
                    billboardPrefetchJobState = billboardPrefetchJobDelegateInlined,
                    billboardNextPendingState = billboardNextPendingDelegateInlined,
                    mergeSourcesState = playlistMergeSourcesDelegateInlined,
                    popupState = popupDelegateInlined,
                    manualFaderDraggingState = manualFaderDraggingDelegateInlined,
                    manualFaderAwaitingState = manualFaderAwaitingReleaseDelegateInlined,
                    crossfaderState = crossfaderDelegateInlined,
                    autoMixState = autoMixDelegateInlined,
                    crossfadeSecondsState = crossfadeSecondsDelegateInlined,
                    pitchSemitonesState = pitchSemitonesDelegateInlined,
                    selectedFxState = selectedFxDelegateInlined,
                    selectedLoopState = selectedLoopDelegateInlined,
                    fxStatusState = fxStatusDelegateInlined,
                    autoMixBeforeFxState = autoMixBeforeFxDelegateInlined,
                    radioItemsState = radioItemsDelegateInlined,
                    undoRemovalState = undoRemovalDelegateInlined,
                    searchRevisionState = searchRevisionDelegateInlined,
                    sourceKnownState = sourceKnownDelegateInlined,
                    pendingSourceUriState = pendingSourceUriDelegateInlined,
                    playbackBaseItemsState = playbackBaseItemsDelegateInlined,
                    baseCursorState = baseCursorDelegateInlined,
                    currentQueueOwnerState = playbackOwnerDelegateInlined,
                    queueSyncPendingState = queueSyncPendingDelegateInlined,
                    pendingQueueOwnerState = pendingSyncOwnerDelegateInlined
                )
            },
            onStar = { selected ->
                TalvavelAppTrackRowToggle(
                    selected = selected,
                    track = track,
                    combinedHomeItems = combinedHomeInlined,
                    model = modelInlined,
                    knownVideoIds = knownVideoIdsInlined,
                    pendingEpochs = pendingStarEpochsInlined,
                    pendingStars = pendingStarStatesInlined,
                    scope = scopeInlined,
                    queueRefreshMutex = queueMutexInlined,
                    playlists = playlistsInlined,
                    context = contextInlined,
                    queuePlayedSnapshot = queuePlayedInlined,
                    noticeState = noticeDelegateInlined,
                    searchSongState = searchSongDelegateInlined,
                    searchTextState = searchTextDelegateInlined,
                    searchResultsState = searchResultsDelegateInlined,
                    pageState = pageDelegateInlined,
                    ownerState = homeOwnerDelegateInlined,
                    sourcePlayed = sourcePlayedInlined,
                    playbackIntentEpochState = playbackIntentEpochDelegateInlined,
                    billboardPrefetchJobState = billboardPrefetchJobDelegateInlined,
                    billboardNextPendingState = billboardNextPendingDelegateInlined,
                    mergeSourcesState = playlistMergeSourcesDelegateInlined,
                    popupState = popupDelegateInlined,
                    manualFaderDraggingState = manualFaderDraggingDelegateInlined,
                    manualFaderAwaitingState = manualFaderAwaitingReleaseDelegateInlined,
                    crossfaderState = crossfaderDelegateInlined,
                    autoMixState = autoMixDelegateInlined,
                    crossfadeSecondsState = crossfadeSecondsDelegateInlined,
                    pitchSemitonesState = pitchSemitonesDelegateInlined,
                    selectedFxState = selectedFxDelegateInlined,
                    selectedLoopState = selectedLoopDelegateInlined,
                    fxStatusState = fxStatusDelegateInlined,
                    autoMixBeforeFxState = autoMixBeforeFxDelegateInlined,
                    radioItemsState = radioItemsDelegateInlined,
                    undoRemovalState = undoRemovalDelegateInlined,
                    searchRevisionState = searchRevisionDelegateInlined,
                    sourceKnownState = sourceKnownDelegateInlined,
                    pendingSourceUriState = pendingSourceUriDelegateInlined,
                    playbackBaseItemsState = playbackBaseItemsDelegateInlined,
                    baseCursorState = baseCursorDelegateInlined,
                    currentQueueOwnerState = playbackOwnerDelegateInlined,
                    queueSyncPendingState = queueSyncPendingDelegateInlined,
                    pendingQueueOwnerState = pendingSyncOwnerDelegateInlined
                )
            },
            onRemove = {
                TalvavelAppTrackRowActionRemove(
                    track = track,
                    playlists = playlistsInlined,
                    pageState = pageDelegateInlined,
                    currentPlaylistState = currentPlaylistDelegateInlined,
                    ownerState = homeOwnerDelegateInlined,
                    undoState = undoRemovalDelegateInlined,
                    searchRevisionState = searchRevisionDelegateInlined,
                    searchResultsState = searchResultsDelegateInlined,
                    hiddenRowsState = hiddenRowsDelegateInlined,
                    undoSecondsState = undoSecondsRemainingDelegateInlined,
                    undoBlankFlashState = undoBlankFlashDelegateInlined,
                    noticeState = noticeDelegateInlined,
                    batchSwipeRevealState = batchSwipeRevealDelegateInlined,
                    songInfoOpenState = songInfoOpenDelegateInlined,
                    quickAddState = quickAddToPlPickerDelegateInlined,
                    quickSingleState = quickSingleEntryDelegateInlined,
                    selectMultipleState = selectMultipleDelegateInlined,
                    selectedState = selectedTracksDelegateInlined,
                    rangeArmedState = rangeArmedDelegateInlined,
                    rangeAnchorState = rangeAnchorUriDelegateInlined
                )
            },
            onQuickAdd = {
                TalvavelAppTrackRowQuickAdd(
                    track = track,
                    selectMultipleState = selectMultipleDelegateInlined,
                    quickSingleState = quickSingleEntryDelegateInlined,
                    quickSingleSourceState = quickSingleSourceDelegateInlined,
                    quickAddState = quickAddToPlPickerDelegateInlined
                )
            },
            onLongPress = {
                TalvavelAppTrackRowSearch(
                    track = track,
                    listSearch = listSearchInlined,
                    listSearchKeyboard = listSearchKeyboardInlined,
                    multiSavingState = multiSavingDelegateInlined,
                    selectMultipleState = selectMultipleDelegateInlined,
                    selectedState = selectedTracksDelegateInlined,
                    rangeArmedState = rangeArmedDelegateInlined,
                    rangeAnchorState = rangeAnchorUriDelegateInlined
                )
            },
            moveController = songMoveInlined,
            moveSource = -10,
            moveIndex = index,
            onBatchDrop = { down ->
                TalvavelAppTrackRowMove(
                    down = down,
                    moveController = songMoveInlined,
                    batchReveal = batchSwipeRevealDelegateInlined,
                    playlistNameState = playlistNameDelegateInlined,
                    playlistNameDialogState = playlistNameDialogDelegateInlined,
                    playlists = playlistsInlined,
                    scope = scopeInlined,
                    searchSongState = searchSongDelegateInlined,
                    pageState = pageDelegateInlined,
                    currentPlaylistState = currentPlaylistDelegateInlined,
                    ownerState = homeOwnerDelegateInlined,
                    selectedState = selectedTracksDelegateInlined,
                    noticeState = noticeDelegateInlined,
                    context = contextInlined,
                    multiSavingState = multiSavingDelegateInlined,
                    multiSaveProgressState = multiSaveProgressDelegateInlined,
                    songInfoOpenState = songInfoOpenDelegateInlined,
                    quickAddState = quickAddToPlPickerDelegateInlined,
                    quickSingleState = quickSingleEntryDelegateInlined,
                    selectMultipleState = selectMultipleDelegateInlined,
                    rangeArmedState = rangeArmedDelegateInlined,
                    rangeAnchorState = rangeAnchorUriDelegateInlined
                )
            },
            onBatchRemove = {
                TalvavelAppTrackRowDelete(
                    playlists = playlistsInlined,
                    selectedState = selectedTracksDelegateInlined,
                    searchSongState = searchSongDelegateInlined,
                    pageState = pageDelegateInlined,
                    currentPlaylistState = currentPlaylistDelegateInlined,
                    ownerState = homeOwnerDelegateInlined,
                    searchRevisionState = searchRevisionDelegateInlined,
                    undoState = undoRemovalDelegateInlined,
                    searchResultsState = searchResultsDelegateInlined,
                    hiddenRowsState = hiddenRowsDelegateInlined,
                    undoSecondsState = undoSecondsRemainingDelegateInlined,
                    undoBlankFlashState = undoBlankFlashDelegateInlined,
                    noticeState = noticeDelegateInlined,
                    batchSwipeRevealState = batchSwipeRevealDelegateInlined,
                    songInfoOpenState = songInfoOpenDelegateInlined,
                    quickAddState = quickAddToPlPickerDelegateInlined,
                    quickSingleState = quickSingleEntryDelegateInlined,
                    selectMultipleState = selectMultipleDelegateInlined,
                    rangeArmedState = rangeArmedDelegateInlined,
                    rangeAnchorState = rangeAnchorUriDelegateInlined
                )
            },
            // Row is pending removal when the undo entry targets this track in the visible scope
            pendingRemoval = undoRemovalDelegateInlined.value?.matches(
                TalvavelAppVisibleRemovalScope(
                    playlists = playlistsInlined,
                    pageState = pageDelegateInlined,
                    currentPlaylistState = currentPlaylistDelegateInlined,
                    ownerState = homeOwnerDelegateInlined
                ),
                track.url
            ) == true,
            undoBlankFlash = undoBlankFlashDelegateInlined.value,
            batchSwipeReveal = batchSwipeRevealDelegateInlined.floatValue,
            onBatchSwipeReveal = { revealed ->
                TalvavelAppBatchSwipeSet(batchSwipeRevealDelegateInlined, revealed)
            },
            entry = BreakPlaylistEntry(
                name = track.title,
                uri = track.url,
                youtube = true,
                sourceKind = "TERA_HOME_DISCOVERY",
                videoId = track.id
            ),
            onDrop = { checked ->
                TalvavelAppTrackRowPlaylist(
                    checked = checked,
                    track = track,
                    playlists = playlistsInlined,
                    scope = scopeInlined,
                    selectedState = selectedTracksDelegateInlined,
                    selectMultipleState = selectMultipleDelegateInlined,
                    playlistNameState = playlistNameDelegateInlined,
                    playlistNameDialogState = playlistNameDialogDelegateInlined,
                    noticeState = noticeDelegateInlined,
                    context = contextInlined
                )
            }
        )
    }
}
