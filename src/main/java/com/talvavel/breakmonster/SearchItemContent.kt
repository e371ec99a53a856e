/*
 * Renders one row of the search results list by turning a track into a playlist entry and handing
 * it to TalvavelSongRow along with tap, star, swipe-remove, drop, batch-drop and batch-remove
 * handlers. Its constructor arguments are mainly shared state holders and services, which it
 * passes on into those action objects, so the row and its actions read and write the same state as
 * the rest of the screen. An instance is built once with that state and then called once per
 * visible index. Each call reads the current selection, removal and swipe state, so a change to
 * any of them recomposes the row. The row's identity for selection, move preview, drop and pending
 * removal is entry.uri.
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

// Item content for one search result row in the lazy search list.
internal class SearchItemContent(
    private val items: List<TalvavelDiscovery.Track>,
    private val searchMove: TeraSongMoveController,
    private val audibleVideoId: String,
    private val searchResults: MutableState<List<TalvavelDiscovery.Track>>,
    private val selectMultiple: MutableState<Boolean>,
    private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    private val batchSwipeReveal: MutableFloatState,
    private val undoRemoval: MutableState<TeraPendingRemoval?>,
    private val searchRevision: MutableIntState,
    private val undoBlankFlash: MutableState<Boolean>,
    private val knownVideoIds: SnapshotStateMap<String, String>,
    private val pendingStarStates: SnapshotStateMap<String, Boolean>,
    private val queueMembership: State<Pair<HashSet<String>, HashSet<String>>>,
    private val notice: MutableState<String?>,
    private val rangeArmed: MutableState<Boolean>,
    private val localCatalog: List<BreakItem>,
    private val playlists: BreakPlaylistStore,
    private val model: BreakMonsterModel,
    private val combinedHome: List<TalvavelDiscovery.Track>,
    private val searchSong: MutableState<Boolean>,
    private val localSearchOpen: MutableState<Boolean>,
    private val localSearchText: MutableState<String>,
    private val page: MutableState<String>,
    private val currentPlaylist: MutableIntState,
    private val deviceSearchText: MutableState<String>,
    private val hiddenRows: MutableState<Set<String>>,
    private val homeOwner: BreakMonsterModel,
    private val homeFileSearchText: MutableState<String>,
    private val rangeAnchorUri: MutableState<String?>,
    private val pendingStarEpochs: MutableMap<String, Long>,
    private val scope: CoroutineScope,
    private val queueMutex: Mutex,
    private val context: Context,
    private val queuePlayed: MutableSet<String>,
    private val searchText: MutableState<String>,
    private val sourcePlayed: MutableSet<String>,
    private val playbackIntentEpoch: MutableLongState,
    private val billboardPrefetchJob: MutableState<Job?>,
    private val billboardNextPending: MutableState<Boolean>,
    private val playlistMergeSources: MutableState<List<Int>>,
    private val popup: MutableState<String?>,
    private val manualFaderDragging: MutableState<Boolean>,
    private val manualFaderAwaitingRelease: MutableState<Boolean>,
    private val crossfader: MutableFloatState,
    private val autoMix: MutableState<Boolean>,
    private val crossfadeSeconds: MutableIntState,
    private val pitchSemitones: MutableIntState,
    private val selectedFx: MutableIntState,
    private val selectedLoop: MutableState<Double?>,
    private val fxStatus: MutableState<String>,
    private val autoMixBeforeFx: MutableState<Boolean?>,
    private val radioItems: MutableState<List<RadioStation>>,
    private val sourceKnown: MutableState<Boolean>,
    private val pendingSourceUri: MutableState<String?>,
    private val playbackBaseItems: MutableState<List<BreakItem>>,
    private val baseCursor: MutableIntState,
    private val playbackOwner: MutableState<Int>,
    private val queueSyncPending: MutableState<Boolean>,
    private val pendingSyncOwner: MutableIntState,
    private val undoSecondsRemaining: MutableIntState,
    private val songInfoOpen: MutableState<Boolean>,
    private val quickAddToPlPicker: MutableState<Boolean>,
    private val quickSingleEntry: MutableState<BreakPlaylistEntry?>,
    private val playlistName: MutableState<String>,
    private val playlistNameDialog: MutableState<String?>,
    private val multiSaving: MutableState<Boolean>,
    private val multiSaveProgress: MutableState<Float?>,
    private val listSearch: TeraInlineListSearch,
    private val listSearchKeyboard: SoftwareKeyboardController?
) {
    // Because this is an operator invoke, an instance is called like a function with the lazy item
    // scope and a row index. The scope comes in as a parameter because Modifier.animateItem needs
    // LazyItemScope as its receiver, which is why the with(itemScope) block appears below.
    // TrackTapAction, QueueTrackAction, TransferEntryToPlaylistAction, FinishBatchMoveCallback and
    // RemoveSelectionAction are built again on every call and every recomposition. Only the
    // removal action and the swipe-reveal setter are held with remember.
    @Composable operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the list lookup throws
        // IndexOutOfBoundsException. items is the list fixed at construction, while moveCount
        // further down reads the live size of searchResults.value instead.
        val track = items[index]
            // The entry is rebuilt from the track on each call. Its uri is the single key this row
            // uses for the selection map, the move preview, the drop target and pending-removal
            // matching. The track id is carried as videoId, handed to queued with the uri for the
            // star state, and compared with audibleVideoId to mark the row as playing.
            val entry = BreakPlaylistEntry(track.title, track.url, true, videoId = track.id)
                // selectMultiple.value, selectedTracks.value, undoRemoval.value,
                // undoBlankFlash.value, batchSwipeReveal.floatValue and searchResults.value.size
                // are all read during composition, so a change to any of them recomposes this row.
                // The move preview modifier and the row both give searchMove source 0 with the
                // same index and uri, so the two must be changed together. number is index + 1, so
                // index 0 is shown as 1. selection is a fresh list copied from the map's values on
                // every composition, in the map's iteration order. pendingRemoval is false when
                // undoRemoval is null, because the ?. call yields null and null == true is false.
                TalvavelSongRow(
                    title = track.title,
                        modifier = with(itemScope) { Modifier.animateItem() }
                            .teraSongMovePreview(
                                controller = searchMove,
                                source = 0,
                                uri = entry.uri,
                                index = index
                            ),
                    onClick = TrackTapAction(
                        entry,
                        track,
                        selectMultiple,
                        notice,
                        rangeArmed,
                        selectedTracks,
                        localCatalog,
                        playlists,
                        model,
                        combinedHome,
                        searchSong,
                        searchResults,
                        localSearchOpen,
                        localSearchText,
                        page,
                        currentPlaylist,
                        deviceSearchText,
                        hiddenRows,
                        homeOwner,
                        homeFileSearchText,
                        rangeAnchorUri,
                        knownVideoIds,
                        pendingStarEpochs,
                        pendingStarStates,
                        scope,
                        queueMutex,
                        context,
                        queuePlayed,
                        searchText,
                        sourcePlayed,
                        playbackIntentEpoch,
                        billboardPrefetchJob,
                        billboardNextPending,
                        playlistMergeSources,
                        popup,
                        manualFaderDragging,
                        manualFaderAwaitingRelease,
                        crossfader,
                        autoMix,
                        crossfadeSeconds,
                        pitchSemitones,
                        selectedFx,
                        selectedLoop,
                        fxStatus,
                        autoMixBeforeFx,
                        radioItems,
                        undoRemoval,
                        searchRevision,
                        sourceKnown,
                        pendingSourceUri,
                        playbackBaseItems,
                        baseCursor,
                        playbackOwner,
                        queueSyncPending,
                        pendingSyncOwner
                    ),
                    number = index + 1,
                    queued = queued(knownVideoIds, pendingStarStates, queueMembership, entry.uri, videoId = track.id),
                    onStar = QueueTrackAction(
                        track,
                        combinedHome,
                        model,
                        knownVideoIds,
                        pendingStarEpochs,
                        pendingStarStates,
                        scope,
                        queueMutex,
                        playlists,
                        context,
                        queuePlayed,
                        notice,
                        searchSong,
                        searchText,
                        searchResults,
                        page,
                        homeOwner,
                        sourcePlayed,
                        playbackIntentEpoch,
                        billboardPrefetchJob,
                        billboardNextPending,
                        playlistMergeSources,
                        popup,
                        manualFaderDragging,
                        manualFaderAwaitingRelease,
                        crossfader,
                        autoMix,
                        crossfadeSeconds,
                        pitchSemitones,
                        selectedFx,
                        selectedLoop,
                        fxStatus,
                        autoMixBeforeFx,
                        radioItems,
                        undoRemoval,
                        searchRevision,
                        sourceKnown,
                        pendingSourceUri,
                        playbackBaseItems,
                        baseCursor,
                        playbackOwner,
                        queueSyncPending,
                        pendingSyncOwner
                    ),
                    onRemove = remember(entry) {
                        // This is wrapped in remember keyed on entry, so the same action object
                        // survives recompositions while the entry compares equal and is rebuilt
                        // when it changes. Because entry is constructed anew on each call, whether
                        // the object is reused depends on how BreakPlaylistEntry defines equality.
                        // The swipe-reveal setter at the end is remembered with no key at all, so
                        // it is created once and kept for as long as the row stays in composition.
                        // onMoveDrop, by contrast, is a new lambda on each composition that calls
                        // finishDestination(true) on the shared searchMove controller.
                        StageEntryRemovalAction(
                            entry,
                            searchRevision,
                            undoRemoval,
                            playlists,
                            searchResults,
                            hiddenRows,
                            undoSecondsRemaining,
                            undoBlankFlash,
                            notice,
                            batchSwipeReveal,
                            songInfoOpen,
                            quickAddToPlPicker,
                            quickSingleEntry,
                            selectMultiple,
                            selectedTracks,
                            rangeArmed,
                            rangeAnchorUri
                        )
                    },
                    swipeEnabled = true,
                    playing = track.id == audibleVideoId,
                    moveController = searchMove,
                    moveSource = 0,
                    moveIndex = index,
                    moveCount = searchResults.value.size,
                    uri = entry.uri,
                    onMoveDrop = { searchMove.finishDestination(true) },
                    onDrop = TransferEntryToPlaylistAction(entry, playlists, scope, selectedTracks, selectMultiple, playlistName, playlistNameDialog, notice, context),
                    selectionMode = selectMultiple.value,
                    selected = selectedTracks.value.containsKey(entry.uri),
                    selection = selectedTracks.value.values.toList(),
                    onBatchDrop = FinishBatchMoveCallback(
                        searchMove,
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
                        rangeAnchorUri
                    ),
                    onBatchRemove = RemoveSelectionAction(
                        playlists,
                        selectedTracks,
                        searchSong,
                        page,
                        currentPlaylist,
                        homeOwner,
                        searchRevision,
                        undoRemoval,
                        searchResults,
                        hiddenRows,
                        undoSecondsRemaining,
                        undoBlankFlash,
                        notice,
                        batchSwipeReveal,
                        songInfoOpen,
                        quickAddToPlPicker,
                        quickSingleEntry,
                        selectMultiple,
                        rangeArmed,
                        rangeAnchorUri
                    ),
                    // Only rows matching the pending removal in the search scope are shown as removing.
                    pendingRemoval = undoRemoval.value?.matches(
                        searchRemovalScope(searchRevision),
                        entry.uri
                    ) == true,
                    undoBlankFlash = undoBlankFlash.value,
                    batchSwipeReveal = batchSwipeReveal.floatValue,
                    onBatchSwipeReveal = remember { BatchSwipeRevealSetter(batchSwipeReveal) }
                )
            }
}
