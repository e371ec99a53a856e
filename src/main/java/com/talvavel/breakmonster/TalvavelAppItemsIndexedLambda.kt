/*
 * Renders one row of a lazy list of discovery tracks and connects the row's gestures to action
 * objects. The class is built once with the track list and the shared state holders those actions
 * need. Compose then calls it with an index; it reads the track at that index, derives the row's
 * flags from current state values, and passes callbacks. Each callback builds a new action object
 * only when its event fires and invokes it at once. Because it passes the holders themselves
 * rather than their values, each action reads and writes live state instead of a snapshot taken at
 * composition.
 */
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
 * Holds the track list, the move controller, the store, scope, context and many shared Compose
 * state holders, all kept as references. A write made by one action through a holder is therefore
 * seen by every other action and by any composable reading that holder. Rows are indexed into
 * items, while combinedHome is used separately: its size is the row's move count, and it is handed
 * to the tap and queue actions. The -10 given as the move source marks drags that begin in this
 * list for the shared move controller.
 */
class TalvavelAppItemsIndexedLambda(
    private val items: List<TalvavelDiscovery.Track>,
    private val songMoveInlined: TeraSongMoveController,
    private val audibleVideoIdInlined: String,
    private val combinedHomeInlined: List<TalvavelDiscovery.Track>,
    private val listSearchInlined: TeraInlineListSearch,
    private val listSearchKeyboardInlined: SoftwareKeyboardController?,
    private val playlistsInlined: BreakPlaylistStore,
    private val scopeInlined: CoroutineScope,
    private val contextInlined: Context,
    private val knownVideoIdsInlined: SnapshotStateMap<String, String>,
    private val pendingStarStatesInlined: SnapshotStateMap<String, Boolean>,
    private val queueMembershipDelegateInlined: State<Pair<HashSet<String>, HashSet<String>>>,
    private val selectMultipleDelegateInlined: MutableState<Boolean>,
    private val selectedTracksDelegateInlined: MutableState<Map<String, BreakPlaylistEntry>>,
    private val undoRemovalDelegateInlined: MutableState<TeraPendingRemoval?>,
    private val pageDelegateInlined: MutableState<String>,
    private val currentPlaylistDelegateInlined: MutableIntState,
    private val homeOwnerDelegateInlined: BreakMonsterModel,
    private val undoBlankFlashDelegateInlined: MutableState<Boolean>,
    private val batchSwipeRevealDelegateInlined: MutableFloatState,
    private val noticeDelegateInlined: MutableState<String?>,
    private val rangeArmedDelegateInlined: MutableState<Boolean>,
    private val localCatalogInlined: List<BreakItem>,
    private val modelInlined: BreakMonsterModel,
    private val searchSongDelegateInlined: MutableState<Boolean>,
    private val searchResultsDelegateInlined: MutableState<List<TalvavelDiscovery.Track>>,
    private val localSearchOpenDelegateInlined: MutableState<Boolean>,
    private val localSearchTextDelegateInlined: MutableState<String>,
    private val deviceSearchTextDelegateInlined: MutableState<String>,
    private val hiddenRowsDelegateInlined: MutableState<Set<String>>,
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
    private val playlistMergeSourcesDelegateInlined: MutableState<List<Int>>,
    private val popupDelegateInlined: MutableState<String?>,
    private val manualFaderDraggingDelegateInlined: MutableState<Boolean>,
    private val manualFaderAwaitingReleaseDelegateInlined: MutableState<Boolean>,
    private val crossfaderDelegateInlined: MutableFloatState,
    private val autoMixDelegateInlined: MutableState<Boolean>,
    private val crossfadeSecondsDelegateInlined: MutableIntState,
    private val pitchSemitonesDelegateInlined: MutableIntState,
    private val selectedFxDelegateInlined: MutableIntState,
    private val selectedLoopDelegateInlined: MutableState<Double?>,
    private val fxStatusDelegateInlined: MutableState<String>,
    private val autoMixBeforeFxDelegateInlined: MutableState<Boolean?>,
    private val radioItemsDelegateInlined: MutableState<List<RadioStation>>,
    private val searchRevisionDelegateInlined: MutableIntState,
    private val sourceKnownDelegateInlined: MutableState<Boolean>,
    private val pendingSourceUriDelegateInlined: MutableState<String?>,
    private val playbackBaseItemsDelegateInlined: MutableState<List<BreakItem>>,
    private val baseCursorDelegateInlined: MutableIntState,
    private val playbackOwnerDelegateInlined: MutableState<Int>,
    private val queueSyncPendingDelegateInlined: MutableState<Boolean>,
    private val pendingSyncOwnerDelegateInlined: MutableIntState,
    private val undoSecondsRemainingDelegateInlined: MutableIntState,
    private val songInfoOpenDelegateInlined: MutableState<Boolean>,
    private val quickAddToPlPickerDelegateInlined: MutableState<Boolean>,
    private val quickSingleEntryDelegateInlined: MutableState<BreakPlaylistEntry?>,
    private val quickSingleSourceDelegateInlined: MutableIntState,
    private val multiSavingDelegateInlined: MutableState<Boolean>,
    private val playlistNameDelegateInlined: MutableState<String>,
    private val playlistNameDialogDelegateInlined: MutableState<String?>,
    private val multiSaveProgressDelegateInlined: MutableState<Float?>
) {
    // Emits the row for one lazy-list index. Reading selectMultiple, selectedTracks, undoRemoval,
    // undoBlankFlash and batchSwipeReveal here, during composition, subscribes the row to those
    // states. A change to the selection mode, the selected map, the pending undo entry, the flash
    // flag or the swipe offset therefore recomposes the row. State that only the callbacks touch
    // is read when the gesture happens, not when the row is drawn.
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // Index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val track = items[index]
        // The row's values are derived per index. The number is one-based, so index 0 shows 1 and
        // index 4 shows 5, while moveIndex and the preview keep the raw index. Playing is true
        // only when the track id equals the audible video id. Selection is looked up by track url,
        // so the selected map is keyed by url. The move count is the size of combinedHome rather
        // than of items. The pending-removal flag compares with true, so no undo entry counts as
        // not pending. Both entries built here carry youtube true, the TERA_HOME_DISCOVERY source
        // kind and the track id.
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
            queued = queued(
                knownVideoIds = knownVideoIdsInlined,
                pendingStarStates = pendingStarStatesInlined,
                queueMembership = queueMembershipDelegateInlined,
                uri = track.url,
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
                TrackTapAction(
                    entry = BreakPlaylistEntry(track.title, track.url, true, sourceKind = "TERA_HOME_DISCOVERY", videoId = track.id),
                    track = track,
                    selectMultiple = selectMultipleDelegateInlined,
                    notice = noticeDelegateInlined,
                    rangeArmed = rangeArmedDelegateInlined,
                    selectedTracks = selectedTracksDelegateInlined,
                    localCatalog = localCatalogInlined,
                    playlists = playlistsInlined,
                    model = modelInlined,
                    combinedHome = combinedHomeInlined,
                    searchSong = searchSongDelegateInlined,
                    searchResults = searchResultsDelegateInlined,
                    localSearchOpen = localSearchOpenDelegateInlined,
                    localSearchText = localSearchTextDelegateInlined,
                    page = pageDelegateInlined,
                    currentPlaylist = currentPlaylistDelegateInlined,
                    deviceSearchText = deviceSearchTextDelegateInlined,
                    hiddenRows = hiddenRowsDelegateInlined,
                    homeOwner = homeOwnerDelegateInlined,
                    homeFileSearchText = homeFileSearchTextDelegateInlined,
                    rangeAnchorUri = rangeAnchorUriDelegateInlined,
                    knownVideoIds = knownVideoIdsInlined,
                    pendingStarEpochs = pendingStarEpochsInlined,
                    pendingStarStates = pendingStarStatesInlined,
                    scope = scopeInlined,
                    queueMutex = queueMutexInlined,
                    context = contextInlined,
                    queuePlayed = queuePlayedInlined,
                    searchText = searchTextDelegateInlined,
                    sourcePlayed = sourcePlayedInlined,
                    playbackIntentEpoch = playbackIntentEpochDelegateInlined,
                    billboardPrefetchJob = billboardPrefetchJobDelegateInlined,
                    billboardNextPending = billboardNextPendingDelegateInlined,
                    playlistMergeSources = playlistMergeSourcesDelegateInlined,
                    popup = popupDelegateInlined,
                    manualFaderDragging = manualFaderDraggingDelegateInlined,
                    manualFaderAwaitingRelease = manualFaderAwaitingReleaseDelegateInlined,
                    crossfader = crossfaderDelegateInlined,
                    autoMix = autoMixDelegateInlined,
                    crossfadeSeconds = crossfadeSecondsDelegateInlined,
                    pitchSemitones = pitchSemitonesDelegateInlined,
                    selectedFx = selectedFxDelegateInlined,
                    selectedLoop = selectedLoopDelegateInlined,
                    fxStatus = fxStatusDelegateInlined,
                    autoMixBeforeFx = autoMixBeforeFxDelegateInlined,
                    radioItems = radioItemsDelegateInlined,
                    undoRemoval = undoRemovalDelegateInlined,
                    searchRevision = searchRevisionDelegateInlined,
                    sourceKnown = sourceKnownDelegateInlined,
                    pendingSourceUri = pendingSourceUriDelegateInlined,
                    playbackBaseItems = playbackBaseItemsDelegateInlined,
                    baseCursor = baseCursorDelegateInlined,
                    playbackOwner = playbackOwnerDelegateInlined,
                    queueSyncPending = queueSyncPendingDelegateInlined,
                    pendingSyncOwner = pendingSyncOwnerDelegateInlined
                )()
            },
            onStar = { selected ->
                QueueTrackAction(
                    track = track,
                    combinedHome = combinedHomeInlined,
                    model = modelInlined,
                    knownVideoIds = knownVideoIdsInlined,
                    pendingStarEpochs = pendingStarEpochsInlined,
                    pendingStarStates = pendingStarStatesInlined,
                    scope = scopeInlined,
                    queueMutex = queueMutexInlined,
                    playlists = playlistsInlined,
                    context = contextInlined,
                    queuePlayed = queuePlayedInlined,
                    notice = noticeDelegateInlined,
                    searchSong = searchSongDelegateInlined,
                    searchText = searchTextDelegateInlined,
                    searchResults = searchResultsDelegateInlined,
                    page = pageDelegateInlined,
                    homeOwner = homeOwnerDelegateInlined,
                    sourcePlayed = sourcePlayedInlined,
                    playbackIntentEpoch = playbackIntentEpochDelegateInlined,
                    billboardPrefetchJob = billboardPrefetchJobDelegateInlined,
                    billboardNextPending = billboardNextPendingDelegateInlined,
                    playlistMergeSources = playlistMergeSourcesDelegateInlined,
                    popup = popupDelegateInlined,
                    manualFaderDragging = manualFaderDraggingDelegateInlined,
                    manualFaderAwaitingRelease = manualFaderAwaitingReleaseDelegateInlined,
                    crossfader = crossfaderDelegateInlined,
                    autoMix = autoMixDelegateInlined,
                    crossfadeSeconds = crossfadeSecondsDelegateInlined,
                    pitchSemitones = pitchSemitonesDelegateInlined,
                    selectedFx = selectedFxDelegateInlined,
                    selectedLoop = selectedLoopDelegateInlined,
                    fxStatus = fxStatusDelegateInlined,
                    autoMixBeforeFx = autoMixBeforeFxDelegateInlined,
                    radioItems = radioItemsDelegateInlined,
                    undoRemoval = undoRemovalDelegateInlined,
                    searchRevision = searchRevisionDelegateInlined,
                    sourceKnown = sourceKnownDelegateInlined,
                    pendingSourceUri = pendingSourceUriDelegateInlined,
                    playbackBaseItems = playbackBaseItemsDelegateInlined,
                    baseCursor = baseCursorDelegateInlined,
                    playbackOwner = playbackOwnerDelegateInlined,
                    queueSyncPending = queueSyncPendingDelegateInlined,
                    pendingSyncOwner = pendingSyncOwnerDelegateInlined
                )(selected)
            },
            onRemove = {
                StageRemovalAction(
                    song = track,
                    playlists = playlistsInlined,
                    page = pageDelegateInlined,
                    currentPlaylist = currentPlaylistDelegateInlined,
                    homeOwner = homeOwnerDelegateInlined,
                    undoRemoval = undoRemovalDelegateInlined,
                    searchRevision = searchRevisionDelegateInlined,
                    searchResults = searchResultsDelegateInlined,
                    hiddenRows = hiddenRowsDelegateInlined,
                    undoSecondsRemaining = undoSecondsRemainingDelegateInlined,
                    undoBlankFlash = undoBlankFlashDelegateInlined,
                    notice = noticeDelegateInlined,
                    batchSwipeReveal = batchSwipeRevealDelegateInlined,
                    songInfoOpen = songInfoOpenDelegateInlined,
                    quickAddToPlPicker = quickAddToPlPickerDelegateInlined,
                    quickSingleEntry = quickSingleEntryDelegateInlined,
                    selectMultiple = selectMultipleDelegateInlined,
                    selectedTracks = selectedTracksDelegateInlined,
                    rangeArmed = rangeArmedDelegateInlined,
                    rangeAnchorUri = rangeAnchorUriDelegateInlined
                )()
            },
            onQuickAdd = {
                OpenQuickAddAction(
                    song = track,
                    selectMultiple = selectMultipleDelegateInlined,
                    quickSingleEntry = quickSingleEntryDelegateInlined,
                    quickSingleSource = quickSingleSourceDelegateInlined,
                    quickAddToPlPicker = quickAddToPlPickerDelegateInlined
                )()
            },
            onLongPress = {
                BeginSongSelectionAction(
                    song = track,
                    listSearch = listSearchInlined,
                    listSearchKeyboard = listSearchKeyboardInlined,
                    multiSaving = multiSavingDelegateInlined,
                    selectMultiple = selectMultipleDelegateInlined,
                    selectedTracks = selectedTracksDelegateInlined,
                    rangeArmed = rangeArmedDelegateInlined,
                    rangeAnchorUri = rangeAnchorUriDelegateInlined
                )()
            },
            moveController = songMoveInlined,
            moveSource = -10,
            moveIndex = index,
            onBatchDrop = { down ->
                FinishBatchMoveCallback(
                    songMove = songMoveInlined,
                    batchSwipeReveal = batchSwipeRevealDelegateInlined,
                    playlistName = playlistNameDelegateInlined,
                    playlistNameDialog = playlistNameDialogDelegateInlined,
                    playlists = playlistsInlined,
                    scope = scopeInlined,
                    searchSong = searchSongDelegateInlined,
                    page = pageDelegateInlined,
                    currentPlaylist = currentPlaylistDelegateInlined,
                    homeOwner = homeOwnerDelegateInlined,
                    selectedTracks = selectedTracksDelegateInlined,
                    notice = noticeDelegateInlined,
                    context = contextInlined,
                    multiSaving = multiSavingDelegateInlined,
                    multiSaveProgress = multiSaveProgressDelegateInlined,
                    songInfoOpen = songInfoOpenDelegateInlined,
                    quickAddToPlPicker = quickAddToPlPickerDelegateInlined,
                    quickSingleEntry = quickSingleEntryDelegateInlined,
                    selectMultiple = selectMultipleDelegateInlined,
                    rangeArmed = rangeArmedDelegateInlined,
                    rangeAnchorUri = rangeAnchorUriDelegateInlined
                )(down)
            },
            onBatchRemove = {
                RemoveSelectionAction(
                    playlists = playlistsInlined,
                    selectedTracks = selectedTracksDelegateInlined,
                    searchSong = searchSongDelegateInlined,
                    page = pageDelegateInlined,
                    currentPlaylist = currentPlaylistDelegateInlined,
                    homeOwner = homeOwnerDelegateInlined,
                    searchRevision = searchRevisionDelegateInlined,
                    undoRemoval = undoRemovalDelegateInlined,
                    searchResults = searchResultsDelegateInlined,
                    hiddenRows = hiddenRowsDelegateInlined,
                    undoSecondsRemaining = undoSecondsRemainingDelegateInlined,
                    undoBlankFlash = undoBlankFlashDelegateInlined,
                    notice = noticeDelegateInlined,
                    batchSwipeReveal = batchSwipeRevealDelegateInlined,
                    songInfoOpen = songInfoOpenDelegateInlined,
                    quickAddToPlPicker = quickAddToPlPickerDelegateInlined,
                    quickSingleEntry = quickSingleEntryDelegateInlined,
                    selectMultiple = selectMultipleDelegateInlined,
                    rangeArmed = rangeArmedDelegateInlined,
                    rangeAnchorUri = rangeAnchorUriDelegateInlined
                )()
            },
            // Row is pending removal when the undo entry targets this track in the visible scope
            pendingRemoval = undoRemovalDelegateInlined.value?.matches(
                visibleRemovalScope(
                    playlists = playlistsInlined,
                    page = pageDelegateInlined,
                    currentPlaylist = currentPlaylistDelegateInlined,
                    homeOwner = homeOwnerDelegateInlined
                ),
                track.url
            ) == true,
            undoBlankFlash = undoBlankFlashDelegateInlined.value,
            batchSwipeReveal = batchSwipeRevealDelegateInlined.floatValue,
            onBatchSwipeReveal = { revealed ->
                BatchSwipeRevealUpdater(batchSwipeRevealDelegateInlined)(revealed)
            },
            entry = BreakPlaylistEntry(
                name = track.title,
                uri = track.url,
                youtube = true,
                sourceKind = "TERA_HOME_DISCOVERY",
                videoId = track.id
            ),
            onDrop = { checked ->
                TransferSingleToPlaylistAction(
                    song = track,
                    playlists = playlistsInlined,
                    scope = scopeInlined,
                    selectedTracks = selectedTracksDelegateInlined,
                    selectMultiple = selectMultipleDelegateInlined,
                    playlistName = playlistNameDelegateInlined,
                    playlistNameDialog = playlistNameDialogDelegateInlined,
                    notice = noticeDelegateInlined,
                    context = contextInlined
                )(checked)
            }
        )
    }
}
