/*
 * Renders one lazy-list song row by turning the item at a given index into callbacks and row
 * flags. The class only holds references to state holders shared across the screen. invoke reads
 * the item, wraps those holders into click, star, quick-add, long-press and batch-remove action
 * objects, and hands them to TalvavelSongRow along with the row's number, queued flag and
 * selection data. Selection is keyed by the row file's URI string, so that one key ties the
 * selected flag, the selection list and the queued check together.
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
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Row renderer passed as lazy-list item content; for items[index] it builds the row's callbacks
 * from shared state holders and draws one TalvavelSongRow.
 */
private class BreakSongRowContent(
    private val items: List<BreakItem>,
    private val pendingStarEpochs: MutableMap<String, Long>,
    private val scope: CoroutineScope,
    private val queueMutex: Mutex,
    private val playlists: BreakPlaylistStore,
    private val context: Context,
    private val queuePlayed: MutableSet<String>,
    private val listSearch: TeraInlineListSearch,
    private val listSearchKeyboard: SoftwareKeyboardController?,
    private val selectMultiple: MutableState<Boolean>,
    private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    private val knownVideoIds: SnapshotStateMap<String, String>,
    private val pendingStarStates: SnapshotStateMap<String, Boolean>,
    private val queueMembership: State<Pair<HashSet<String>, HashSet<String>>>,
    private val results: List<BreakItem>,
    private val notice: MutableState<String?>,
    private val rangeArmed: MutableState<Boolean>,
    private val localCatalog: List<BreakItem>,
    private val model: BreakMonsterModel,
    private val combinedHome: List<TalvavelDiscovery.Track>,
    private val searchSong: MutableState<Boolean>,
    private val searchResults: MutableState<List<TalvavelDiscovery.Track>>,
    private val localSearchOpen: MutableState<Boolean>,
    private val localSearchText: MutableState<String>,
    private val page: MutableState<String>,
    private val currentPlaylist: MutableIntState,
    private val deviceSearchText: MutableState<String>,
    private val hiddenRows: MutableState<Set<String>>,
    private val homeOwner: BreakMonsterModel,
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
    private val undoRemoval: MutableState<TeraPendingRemoval?>,
    private val searchRevision: MutableIntState,
    private val sourceKnown: MutableState<Boolean>,
    private val pendingSourceUri: MutableState<String?>,
    private val playbackBaseItems: MutableState<List<BreakItem>>,
    private val baseCursor: MutableIntState,
    private val playbackOwner: MutableState<Int>,
    private val queueSyncPending: MutableState<Boolean>,
    private val pendingSyncOwner: MutableIntState,
    private val quickSingleEntry: MutableState<BreakPlaylistEntry?>,
    private val quickSingleSource: MutableIntState,
    private val quickAddToPlPicker: MutableState<Boolean>,
    private val multiSaving: MutableState<Boolean>,
    private val undoSecondsRemaining: MutableIntState,
    private val undoBlankFlash: MutableState<Boolean>,
    private val batchSwipeReveal: MutableFloatState,
    private val songInfoOpen: MutableState<Boolean>,
) {
    // Composable entry point invoked as item content; every state it reads comes from the
    // constructor fields rather than from the item scope.
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or items[index] throws
        // IndexOutOfBoundsException, so items must be the same list the lazy list counts.
        val item = items[index]
        val rowFile = item.file
        val trackName = item.name
        // This is not wrapped in remember, so a new TalvavelAppSongAction is built on every
        // recomposition of the row. It captures the current item together with the playback,
        // search, fader, effects and undo state holders passed to it.
        val onClick = TalvavelAppSongAction(
            item, results, selectMultiple, notice,
            rangeArmed, selectedTracks, localCatalog,
            playlists, model, combinedHome, searchSong,
            searchResults, localSearchOpen,
            localSearchText, page, currentPlaylist,
            deviceSearchText, hiddenRows, homeOwner,
            homeFileSearchText, rangeAnchorUri, sourcePlayed,
            queuePlayed, playbackIntentEpoch, billboardPrefetchJob,
            billboardNextPending, playlistMergeSources,
            popup, manualFaderDragging,
            manualFaderAwaitingRelease, crossfader,
            autoMix, crossfadeSeconds, pitchSemitones,
            selectedFx, selectedLoop, fxStatus,
            autoMixBeforeFx, radioItems, undoRemoval,
            searchRevision, sourceKnown, pendingSourceUri,
            playbackBaseItems, baseCursor, playbackOwner,
            queueSyncPending, pendingSyncOwner,
        )
        // Rebuilt only when one of the listed keys changes, such as a different item at this
        // index. knownVideoIds, pendingStarStates and notice are not keys, so the action keeps the
        // holder instances captured when it was first created.
        val onStarChange = remember(item, pendingStarEpochs, scope, queueMutex, playlists, context, queuePlayed) {
            TalvavelAppQueueAction(
                item, knownVideoIds,
                pendingStarEpochs, pendingStarStates, scope, queueMutex,
                playlists, context, queuePlayed, notice,
            )
        }
        // Keyed on the item alone, so the selection and quick-add holders captured here stay the
        // ones from the first composition until the row shows a different item.
        val onQuickAdd = remember(item) {
            TalvavelAppQuickAddAction(
                item, selectMultiple, quickSingleEntry,
                quickSingleSource, quickAddToPlPicker,
            )
        }
        // Used as the row's long-press handler. It is rebuilt when the search helper, the keyboard
        // controller or the item changes, and it carries the saving, selection and range-anchor
        // holders.
        val onListSearchSubmit = remember(listSearch, listSearchKeyboard, item) {
            TalvavelAppListSearchAction(
                item, listSearch,
                listSearchKeyboard, multiSaving, selectMultiple,
                selectedTracks, rangeArmed,
                rangeAnchorUri,
            )
        }
        // Reading selectMultiple.value and selectedTracks.value here subscribes the row to those
        // states, so toggling selection recomposes it. number is one-based, so index 0 shows 1.
        // queued is derived by queued() from the known-video, pending-star and queue-membership
        // state for the same URI string. selected looks that URI string up as a map key, while
        // selection copies every current selected entry into a new list on each composition.
        // RemoveSelectionAction is also built fresh each time.
        TalvavelSongRow(
            title = trackName,
            onClick = onClick,
            number = index + 1,
            queued = queued(knownVideoIds, pendingStarStates, queueMembership, rowFile.uri.toString()),
            onStar = onStarChange,
            onQuickAdd = onQuickAdd,
            onLongPress = onListSearchSubmit,
            selectionMode = selectMultiple.value,
            selected = selectedTracks.value.containsKey(rowFile.uri.toString()),
            selection = selectedTracks.value.values.toList(),
            onBatchRemove = RemoveSelectionAction(
                playlists,
                selectedTracks, searchSong, page,
                currentPlaylist, homeOwner, searchRevision,
                undoRemoval, searchResults, hiddenRows,
                undoSecondsRemaining, undoBlankFlash, notice,
                batchSwipeReveal, songInfoOpen,
                quickAddToPlPicker, quickSingleEntry,
                selectMultiple, rangeArmed, rangeAnchorUri,
            ),
        )
    }
}
