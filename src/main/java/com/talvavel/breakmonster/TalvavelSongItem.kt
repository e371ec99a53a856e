/*
 * Renders one row of a playlist's song list inside a lazy list and connects its gestures to
 * playback, selection, queue, transfer and removal actions. The class is built once with the
 * screen's shared Compose state holders and stores. invoke works out which entry a lazy index
 * stands for, then hands display flags and callbacks to TalvavelSongRow. Each callback goes
 * through a private handler that forwards to a top-level action function. Rows built from one
 * instance read and write the same state holders, so a selection, undo or star change made from
 * one row reaches the others on recomposition.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.content.SharedPreferences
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
 * Receives the state holders themselves rather than their values, so handlers see whatever the
 * state holds when a gesture fires. When matches is non-null, lazy indexes address matches, and
 * each match's index is a position in entries. When it is null, lazy indexes address entries
 * directly.
 */
class TalvavelSongItem(
    private val matches: List<IndexedValue<BreakPlaylistEntry>>?,
    private val entries: List<BreakPlaylistEntry>,
    private val listSearch: TeraInlineListSearch,
    private val listSearchKeyboard: SoftwareKeyboardController?,
    private val songMove: TeraSongMoveController,
    private val filteringList: Boolean,
    private val playlists: BreakPlaylistStore,
    private val audibleUri: String,
    private val pendingStarEpochs: MutableMap<String, Long>,
    private val scope: CoroutineScope,
    private val queueMutex: Mutex,
    private val context: Context,
    private val queuePlayed: MutableSet<String>,
    private val reorderHelpPrefs: SharedPreferences,
    private val multiSaving: MutableState<Boolean>,
    private val selectMultiple: MutableState<Boolean>,
    private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    private val rangeArmed: MutableState<Boolean>,
    private val rangeAnchorUri: MutableState<String?>,
    private val currentPlaylist: MutableIntState,
    private val quickSingleEntry: MutableState<BreakPlaylistEntry?>,
    private val quickSingleSource: MutableIntState,
    private val quickAddToPlPicker: MutableState<Boolean>,
    private val undoRemoval: MutableState<TeraPendingRemoval?>,
    private val page: MutableState<String>,
    private val homeOwner: BreakMonsterModel,
    private val undoBlankFlash: MutableState<Boolean>,
    private val batchSwipeReveal: MutableFloatState,
    private val knownVideoIds: SnapshotStateMap<String, String>,
    private val pendingStarStates: SnapshotStateMap<String, Boolean>,
    private val queueMembership: State<Pair<HashSet<String>, HashSet<String>>>,
    private val notice: MutableState<String?>,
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
    private val favorites: RadioFavoritesStore,
    private val undoSecondsRemaining: MutableIntState,
    private val songInfoOpen: MutableState<Boolean>,
    private val rowsReordered: MutableState<Boolean>,
    private val pendingNewSongDrop: MutableState<Pair<Int, String>?>,
    private val playlistName: MutableState<String>,
    private val playlistNameDialog: MutableState<String?>,
    private val multiSaveProgress: MutableState<Float?>,

) {
    // Decides between selection and playback by reading selectMultiple when the tap happens, not
    // when the row was composed. So a row composed before selection mode was switched on still
    // toggles selection.
    private fun onItemClick(
        entry: BreakPlaylistEntry,
        match: IndexedValue<BreakPlaylistEntry>?,
        rowIndex: Int,
    ) {
        if (selectMultiple.value) {
            // In selection mode a tap only changes the selection through selectTrack and never
            // starts playback. The search, page and catalog state go along with the entry and the
            // range anchor, so selectTrack can act on whatever list is showing.
            selectTrack(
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
                entry,
            )
        } else {
            // A filtered row already carries its own position in the full list
            val index = if (match != null) match.index else rowIndex
            // Each row keeps its own full-list position, so a duplicated URI resolves to the
            // tapped row. The playlist index is read at tap time, not when the row was
            // composed.
            playStoredPlaylist(
                playlists,
                notice,
                combinedHome,
                sourcePlayed,
                queuePlayed,
                model,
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
                page,
                radioItems,
                homeOwner,
                searchResults,
                undoRemoval,
                searchRevision,
                sourceKnown,
                pendingSourceUri,
                playbackBaseItems,
                baseCursor,
                playbackOwner,
                queueSyncPending,
                pendingSyncOwner,
                currentPlaylist.intValue,
                index,
            )
        }
    }

    // Its parameters share names with the class fields, and invoke passes exactly those fields, so
    // the values are the same either way. The entry becomes the starting point of a new
    // multi-selection.
    private fun onLongPressSelect(
        entry: BreakPlaylistEntry,
        listSearch: TeraInlineListSearch,
        listSearchKeyboard: SoftwareKeyboardController?,
        multiSaving: MutableState<Boolean>,
        selectMultiple: MutableState<Boolean>,
        selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
        rangeArmed: MutableState<Boolean>,
        rangeAnchorUri: MutableState<String?>,
    ) {
        // beginSongSelection also gets the inline search and its keyboard controller, with the
        // entry last, so entering selection mode can act on the open list search.
        beginSongSelection(
            listSearch,
            listSearchKeyboard,
            multiSaving,
            selectMultiple,
            selectedTracks,
            rangeArmed,
            rangeAnchorUri,
            entry,
        )
    }

    // Takes the playlist index as a state holder and reads intValue only when the quick-add button
    // is pressed. The picker is then told which playlist was showing at that moment.
    private fun onQuickAdd(
        entry: BreakPlaylistEntry,
        currentPlaylist: MutableIntState,
        selectMultiple: MutableState<Boolean>,
        quickSingleEntry: MutableState<BreakPlaylistEntry?>,
        quickSingleSource: MutableIntState,
        quickAddToPlPicker: MutableState<Boolean>,
    ) {
        // openQuickAdd receives the entry and the current playlist index after the selection and
        // picker state holders.
        openQuickAdd(
            selectMultiple,
            quickSingleEntry,
            quickSingleSource,
            quickAddToPlPicker,
            entry,
            currentPlaylist.intValue,
        )
    }

    // Reads the current playlist index when the swipe completes. The remembered lambda in invoke
    // is keyed only on playlists and the track, so reading the int at composition time could pass
    // an outdated playlist.
    private fun onSwipeRemove(
        entry: BreakPlaylistEntry,
        currentPlaylist: MutableIntState,
        playlists: BreakPlaylistStore,
        undoRemoval: MutableState<TeraPendingRemoval?>,
        searchRevision: MutableIntState,
        searchResults: MutableState<List<TalvavelDiscovery.Track>>,
        hiddenRows: MutableState<Set<String>>,
        undoSecondsRemaining: MutableIntState,
        undoBlankFlash: MutableState<Boolean>,
        notice: MutableState<String?>,
        batchSwipeReveal: MutableFloatState,
        songInfoOpen: MutableState<Boolean>,
        quickAddToPlPicker: MutableState<Boolean>,
        quickSingleEntry: MutableState<BreakPlaylistEntry?>,
        selectMultiple: MutableState<Boolean>,
        selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
        rangeArmed: MutableState<Boolean>,
        rangeAnchorUri: MutableState<String?>,
    ) {
        // swipeRemoveWithUndo gets every undo, selection, picker and info-panel state holder, so
        // one swipe can start the undo countdown and change that state in a single call.
        swipeRemoveWithUndo(
            playlists,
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
            rangeAnchorUri,
            currentPlaylist.intValue,
            entry,
        )
    }

    // The target playlist which comes from the row's onDrop callback and is passed through
    // unchanged, together with the dropped entry and the playlist showing at drop time.
    private fun onTransferToPlaylist(
        entry: BreakPlaylistEntry,
        currentPlaylist: MutableIntState,
        playlists: BreakPlaylistStore,
        scope: CoroutineScope,
        selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
        selectMultiple: MutableState<Boolean>,
        playlistName: MutableState<String>,
        playlistNameDialog: MutableState<String?>,
        notice: MutableState<String?>,
        context: Context,
        which: Int,
    ) {
        // Both the name field and the name-dialog state are passed, so the transfer can ask for a
        // playlist name through playlistNameDialog.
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
            currentPlaylist.intValue,
            which,
        )
    }

    // Called once per lazy item with that item's scope, which is needed for animateItem. idx is
    // the position in matches when filtering, otherwise in entries.
    @Composable
    fun invoke(itemScope: LazyItemScope, idx: Int) {
        // A null matches gives a null mi, and the row falls back to reading entries by the lazy
        // index.
        val mi = matches?.get(idx)
        // rowIndex is always a position in the full list. For example, a filtered list whose third
        // match is full-list entry 7 gives idx 2 and rowIndex 7. The row then shows number 8 and
        // moves from position 7.
        val rowIndex = mi?.index ?: idx
        // getOrNull guards against a playlist index outside the stored lists, such as -1 or past
        // the end. In that case mp is empty and the row reports a moveCount of 0.
        val mp = playlists.lists.getOrNull(currentPlaylist.intValue).orEmpty()
        // When filtering, the entry is taken from the match, so the match's value is used rather
        // than a second lookup in entries.
        val mTrack = mi?.value ?: entries[rowIndex]
        // Radio stations get no long press, quick add, star or move controller, and no entry.
        // Missing tracks get no star. Moving is also turned off while filtering. Selection is
        // keyed by URI, so every row sharing a URI shows as selected. pendingRemoval is true only
        // when an undo is pending and matches it; the == true turns a null undo into false.
        // Callbacks remembered without currentPlaylist as a key still act on the current playlist,
        // because they read the state holder when called. The batch-reveal lambda is remembered
        // with no keys, so its identity stays the same across recompositions.
        TalvavelSongRow(
            title = mTrack.name,
            onClick = { onItemClick(mTrack, mi, rowIndex) },
            modifier = with(itemScope) { Modifier.animateItem() }
                .teraSongMovePreview(songMove, currentPlaylist.intValue, mTrack.uri, rowIndex),
            leading = if (mTrack.isRadioStation()) "◉" else "♫",
            number = rowIndex + 1,
            playing = mTrack.uri == audibleUri,
            queued = queued(knownVideoIds, pendingStarStates, queueMembership, mTrack.uri, mTrack.videoId),
            onLongPress = if (mTrack.isRadioStation()) { null } else { remember(listSearch, listSearchKeyboard, mTrack) { { onLongPressSelect(mTrack, listSearch, listSearchKeyboard, multiSaving, selectMultiple, selectedTracks, rangeArmed, rangeAnchorUri) } } },
            onQuickAdd = if (mTrack.isRadioStation()) { null } else { remember(mTrack) { { onQuickAdd(mTrack, currentPlaylist, selectMultiple, quickSingleEntry, quickSingleSource, quickAddToPlPicker) } } },
            moveController = if (!filteringList && !mTrack.isRadioStation()) songMove else null,
            moveSource = currentPlaylist.intValue,
            moveIndex = rowIndex,
            moveCount = mp.size,
            uri = mTrack.uri,
            selectionMode = selectMultiple.value,
            selected = selectedTracks.value.containsKey(mTrack.uri),
            selection = selectedTracks.value.values.toList(),
            onDrop = remember(playlists, scope, context, mTrack) { { which: Int -> onTransferToPlaylist(mTrack, currentPlaylist, playlists, scope, selectedTracks, selectMultiple, playlistName, playlistNameDialog, notice, context, which) } },
            batchSwipeReveal = batchSwipeReveal.floatValue,
            onStar = if (mTrack.isRadioStation() || mTrack.missing) { null } else { remember(pendingStarEpochs, scope, queueMutex, playlists, context, queuePlayed, mTrack) { { wantStar: Boolean -> addToQueue(knownVideoIds, pendingStarEpochs, pendingStarStates, scope, queueMutex, playlists, context, queuePlayed, notice, mTrack.name, mTrack.uri, mTrack.youtube, mTrack.videoId, wantStar) } } },
            trailing = { RadioFavoriteBadge(mTrack, favorites)() },
            entry = if (mTrack.isRadioStation()) null else mTrack,
            pendingRemoval = undoRemoval.value?.matches(visibleRemovalScope(playlists, page, currentPlaylist, homeOwner), mTrack.uri) == true,
            undoBlankFlash = undoBlankFlash.value,
            onRemove = remember(playlists, mTrack) { { onSwipeRemove(mTrack, currentPlaylist, playlists, undoRemoval, searchRevision, searchResults, hiddenRows, undoSecondsRemaining, undoBlankFlash, notice, batchSwipeReveal, songInfoOpen, quickAddToPlPicker, quickSingleEntry, selectMultiple, selectedTracks, rangeArmed, rangeAnchorUri) } },
            onMoveDrop = remember(songMove, playlists, reorderHelpPrefs) { FinishSongMoveCallback(songMove, playlists, reorderHelpPrefs, rowsReordered, pendingNewSongDrop, notice) },
            onBatchDrop = FinishBatchMoveCallback(songMove, batchSwipeReveal, playlistName, playlistNameDialog, playlists, scope, searchSong, page, currentPlaylist, homeOwner, selectedTracks, notice, context, multiSaving, multiSaveProgress, songInfoOpen, quickAddToPlPicker, quickSingleEntry, selectMultiple, rangeArmed, rangeAnchorUri),
            onBatchRemove = RemoveSelectionAction(playlists, selectedTracks, searchSong, page, currentPlaylist, homeOwner, searchRevision, undoRemoval, searchResults, hiddenRows, undoSecondsRemaining, undoBlankFlash, notice, batchSwipeReveal, songInfoOpen, quickAddToPlPicker, quickSingleEntry, selectMultiple, rangeArmed, rangeAnchorUri),
            onBatchSwipeReveal = remember { { dx: Float -> batchSwipeReveal.floatValue = dx } },
        )
    }
}
