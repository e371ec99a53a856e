/*
 * Builds one row of a lazy track list. For the item at a given index, it works out three things:
 * whether the row is the one now audible, its one-based number, and whether a pending undoable
 * removal applies to it. It then hands these and a set of callbacks to TalvavelSongRow. The
 * constructor captures a large set of screen state holders once, and invoke passes those holders,
 * not their current values, into action objects that the row calls on star, click, remove, quick
 * add, long press, batch drop, batch remove, swipe reveal and single drop. The values the row
 * displays are read through .value, floatValue or the map directly during invoke, so the row
 * recomposes when those snapshot holders change, while the actions read and write the holders only
 * when they run. Some actions are wrapped in remember with keys and survive recomposition; others
 * are built anew on every pass.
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

/**
 * Row content of the device-track list: one [TalvavelSongRow] per [BreakItem],
 * wired to the screen state it reads and mutates.
 */
internal class SongItemContent(
    private val items: List<BreakItem>,
    private val songMove: TeraSongMoveController,
    private val audibleUri: String?,
    private val deviceTracks: List<BreakItem>,
    private val pendingStarEpochs: MutableMap<String, Long>,
    private val scope: CoroutineScope,
    private val queueMutex: Mutex,
    private val playlists: BreakPlaylistStore,
    private val context: Context,
    private val queuePlayed: MutableSet<String>,
    private val listSearch: TeraInlineListSearch,
    private val listSearchKeyboard: SoftwareKeyboardController?,
    private val knownVideoIds: SnapshotStateMap<String, String>,
    private val pendingStarStates: SnapshotStateMap<String, Boolean>,
    private val queueMembership: State<Pair<HashSet<String>, HashSet<String>>>,
    private val selectMultiple: MutableState<Boolean>,
    private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    private val undoRemoval: MutableState<TeraPendingRemoval?>,
    private val page: MutableState<String>,
    private val currentPlaylist: MutableIntState,
    private val homeOwner: BreakMonsterModel,
    private val undoBlankFlash: MutableState<Boolean>,
    private val batchSwipeReveal: MutableFloatState,
    private val notice: MutableState<String?>,
    private val rangeArmed: MutableState<Boolean>,
    private val localCatalog: List<BreakItem>,
    private val model: BreakMonsterModel,
    private val combinedHome: List<TalvavelDiscovery.Track>,
    private val searchSong: MutableState<Boolean>,
    private val searchResults: MutableState<List<TalvavelDiscovery.Track>>,
    private val localSearchOpen: MutableState<Boolean>,
    private val localSearchText: MutableState<String>,
    private val deviceSearchText: MutableState<String>,
    private val hiddenRows: MutableState<Set<String>>,
    private val homeFileSearchText: MutableState<String>,
    private val rangeAnchorUri: MutableState<String?>,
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
    private val searchRevision: MutableIntState,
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
    private val quickSingleSource: MutableIntState,
    private val multiSaving: MutableState<Boolean>,
    private val playlistName: MutableState<String>,
    private val playlistNameDialog: MutableState<String?>,
    private val multiSaveProgress: MutableState<Float?>
) {

    // Renders the row for index i of items. The same index serves three roles: it selects the
    // item, it gives the displayed number, and it tells the move controller and preview modifier
    // which slot this row occupies. The index must be within items; an index past the end makes
    // the list lookup throw before anything is drawn.
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        i: Int
    ) {
        // The BreakItem for this row. Every identity check below uses its uri string, so two items
        // with the same uri behave as the same track for playing, selection and removal matching.
        val it = items[i]
        // A row counts as playing only when its uri string equals audibleUri exactly. When
        // audibleUri is null, no row matches, because the left side is a non-null String.
        val selected =
            it.file.uri.toString() == audibleUri
        // Display numbering is one-based. Index 0 shows as 1, and index 4 shows as 5.
        val queueOrdinal = i + 1

        // The row only shows the undo placeholder when the pending removal
        // belongs to the list that is currently visible.
        val removal = undoRemoval.value
        // The removal was copied to a local val so that the null check and the matches call see
        // the same value. That local is also what lets Kotlin smart cast it, which a read of
        // undoRemoval.value cannot allow. The scope given to matches is derived from the playlist
        // store, page, current playlist and home owner. Changing the page or playlist can
        // therefore hide or show the placeholder even while the same removal stays pending.
        val undoMatch =
            removal != null &&
                removal.matches(
                    visibleRemovalScope(
                        playlists,
                        page,
                        currentPlaylist,
                        homeOwner
                    ),
                    it.file.uri.toString()
                )

        // Values read here during composition decide what the row shows. These are playing,
        // queued, selectionMode, selected, the selection list, undoBlankFlash and the swipe reveal
        // amount. Two flags are easy to confuse: playing is the audible-uri check, while selected
        // means the uri string is a key in selectedTracks. The selection passed in is a fresh list
        // of that map's values, built on each pass. The same move source constant and index i go
        // both to teraSongMovePreview and to moveSource and moveIndex, so the preview and the row
        // refer to one slot. The entry always carries sourceKind "TERA_LOCAL", with name, uri and
        // youtube copied from the item. onClick, onRemove, onBatchDrop and onBatchRemove are not
        // remembered and are rebuilt on every recomposition.
        TalvavelSongRow(
            title = it.name,
            modifier =
                Modifier.teraSongMovePreview(
                    songMove,
                    -12,
                    it.file.uri.toString(),
                    i
                ),
            number = queueOrdinal,
            playing = selected,
            queued = queued(
                knownVideoIds,
                pendingStarStates,
                queueMembership,
                it.file.uri.toString()
            ),
            onStar =
                remember(
                    pendingStarEpochs,
                    scope,
                    queueMutex,
                    playlists,
                    context,
                    queuePlayed,
                    it
                ) {
                    // Remembered with the item and six captured dependencies as keys, so a new
                    // queue action is built only when one of them changes. knownVideoIds,
                    // pendingStarStates and notice are not keys. The action keeps the instances it
                    // got when first built, so it still sees later writes to those same holders. A
                    // different holder instance would only reach it after some key changes.
                    TalvavelAppQueueAction(
                        it,
                        knownVideoIds,
                        pendingStarEpochs,
                        pendingStarStates,
                        scope,
                        queueMutex,
                        playlists,
                        context,
                        queuePlayed,
                        notice
                    )
                },
            onClick =
                TalvavelAppSongAction(
                    row = it,
                    items = deviceTracks,
                    selectMultiple =
                        selectMultiple,
                    notice = notice,
                    rangeArmed =
                        rangeArmed,
                    selectedTracks =
                        selectedTracks,
                    localCatalog =
                        localCatalog,
                    playlists =
                        playlists,
                    model = model,
                    combinedHome =
                        combinedHome,
                    searchSong =
                        searchSong,
                    searchResults =
                        searchResults,
                    localSearchOpen =
                        localSearchOpen,
                    localSearchText =
                        localSearchText,
                    page = page,
                    currentPlaylist =
                        currentPlaylist,
                    deviceSearchText =
                        deviceSearchText,
                    hiddenRows =
                        hiddenRows,
                    homeOwner =
                        homeOwner,
                    homeFileSearchText =
                        homeFileSearchText,
                    rangeAnchorUri =
                        rangeAnchorUri,
                    sourcePlayed =
                        sourcePlayed,
                    queuePlayed =
                        queuePlayed,
                    playbackIntentEpoch =
                        playbackIntentEpoch,
                    billboardPrefetchJob =
                        billboardPrefetchJob,
                    billboardNextPending =
                        billboardNextPending,
                    playlistMergeSources =
                        playlistMergeSources,
                    popup = popup,
                    manualFaderDragging =
                        manualFaderDragging,
                    manualFaderAwaitingRelease =
                        manualFaderAwaitingRelease,
                    crossfader = crossfader,
                    autoMix = autoMix,
                    crossfadeSeconds =
                        crossfadeSeconds,
                    pitchSemitones =
                        pitchSemitones,
                    selectedFx =
                        selectedFx,
                    selectedLoop =
                        selectedLoop,
                    fxStatus =
                        fxStatus,
                    autoMixBeforeFx =
                        autoMixBeforeFx,
                    radioItems =
                        radioItems,
                    undoRemoval =
                        undoRemoval,
                    searchRevision =
                        searchRevision,
                    sourceKnown =
                        sourceKnown,
                    pendingSourceUri =
                        pendingSourceUri,
                    playbackBaseItems =
                        playbackBaseItems,
                    baseCursor =
                        baseCursor,
                    playbackOwner =
                        playbackOwner,
                    queueSyncPending =
                        queueSyncPending,
                    pendingSyncOwner =
                        pendingSyncOwner
                ),
            onRemove =
                SongRemovalAction(
                    it,
                    playlists,
                    page,
                    currentPlaylist,
                    homeOwner,
                    undoRemoval,
                    searchRevision,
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
                ),
            onQuickAdd =
                remember(it) {
                    // Keyed only on the item. The quick add action is rebuilt when the row's item
                    // changes, and otherwise keeps the selectMultiple, quickSingleEntry,
                    // quickSingleSource and quickAddToPlPicker holders it captured when first
                    // built.
                    TalvavelAppQuickAddAction(
                        it,
                        selectMultiple,
                        quickSingleEntry,
                        quickSingleSource,
                        quickAddToPlPicker
                    )
                },
            onLongPress =
                remember(listSearch, listSearchKeyboard, it) {
                    // Keyed on the search helper, the keyboard controller and the item. The
                    // keyboard controller may be null, and a change between null and non-null also
                    // rebuilds the action. The multiSaving and selection holders are captured from
                    // the composition that first built it.
                    TalvavelAppListSearchAction(
                        it,
                        listSearch,
                        listSearchKeyboard,
                        multiSaving,
                        selectMultiple,
                        selectedTracks,
                        rangeArmed,
                        rangeAnchorUri
                    )
                },
            moveController = songMove,
            moveSource = -12,
            moveIndex = i,
            moveCount =
                deviceTracks.size,
            uri = it.file.uri.toString(),
            selectionMode =
                selectMultiple.value,
            selected =
                selectedTracks.value
                    .containsKey(
                        it.file.uri
                            .toString()
                    ),
            selection =
                selectedTracks.value
                    .values.toList(),
            onBatchDrop =
                FinishBatchMoveAction(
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
                    rangeAnchorUri
                ),
            onBatchRemove =
                RemoveSelectionAction(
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
            pendingRemoval = undoMatch,
            undoBlankFlash =
                undoBlankFlash.value,
            batchSwipeReveal =
                batchSwipeReveal
                    .floatValue,
            onBatchSwipeReveal =
                remember {
                    // With no keys, this setter is built once and kept for as long as this row
                    // stays in composition. It only captures the batchSwipeReveal holder. The
                    // value the row displays is read separately from floatValue in the call above,
                    // so a change to that holder makes the row recompose with the new amount.
                    BatchSwipeRevealSetter(
                        batchSwipeReveal
                    )
                },
            entry =
                BreakPlaylistEntry(
                    name =
                        it.name,
                    uri = it.file
                        .uri
                        .toString(),
                    youtube =
                        it.isYoutube,
                    sourceKind = "TERA_LOCAL"
                ),
            onDrop =
                remember(playlists, scope, context, it) {
                    // Keyed on the playlist store, coroutine scope, context and item, so a drop
                    // always works on this row's item. The selection, multi-select, playlist name,
                    // name dialog and notice holders are captured from the composition that first
                    // built the transfer and are not keys.
                    SingleSongTransfer(
                        it,
                        playlists,
                        scope,
                        selectedTracks,
                        selectMultiple,
                        playlistName,
                        playlistNameDialog,
                        notice,
                        context
                    )
                }
        )
    }
}
