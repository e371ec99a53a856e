package com.talvavel.breakmonster

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/*
 * The main screen's actions. TalvavelApp holds the state; its rows and callbacks hand the pieces of
 * state an action touches to these functions.
 */

/** Seconds a staged removal can be undone before it is committed. */
internal const val UNDO_SECONDS = 5

/** Premium entries run only with an active licence; otherwise the licence prompt opens. */
internal fun talvavelAppPremium(proActive: Boolean, commerce: TeraCommerce, feature: String, action: () -> Unit) {
    if (proActive) action() else commerce.requirePro(feature)
}

/**
 * Opens [next] as the popup (null closes it). Leaving FX releases every live effect, resets pitch
 * and loop, and restores the automix state saved on entering FX; any open merge or manual fader
 * gesture ends.
 */
internal fun talvavelAppChangePopup(
    playlistMergeSources: MutableState<List<Int>>,
    popup: MutableState<String?>,
    manualFaderDragging: MutableState<Boolean>,
    manualFaderAwaitingRelease: MutableState<Boolean>,
    crossfader: MutableFloatState,
    autoMix: MutableState<Boolean>,
    crossfadeSeconds: MutableIntState,
    pitchSemitones: MutableIntState,
    selectedFx: MutableIntState,
    selectedLoop: MutableState<Double?>,
    fxStatus: MutableState<String>,
    autoMixBeforeFx: MutableState<Boolean?>,
    next: String?,
) {
    val previous = popup.value
    if (previous == next) return
    playlistMergeSources.value = emptyList()
    manualFaderDragging.value = false
    manualFaderAwaitingRelease.value = false
    if (previous == "FX") {
        BreakPlaybackService.setScratchVelocity(null)
        BreakPlaybackService.releaseLiveFx()
        BreakPlaybackService.releaseRollEffect()
        BreakPlaybackService.releaseSpecialFx()
        BreakPlaybackService.setPitchShift(0)
        pitchSemitones.intValue = 0
        selectedFx.intValue = -1
        selectedLoop.value = null
        fxStatus.value = ""
        autoMixBeforeFx.value?.let { autoMix.value = it }
        autoMixBeforeFx.value = null
        BreakPlaybackService.setMixer(crossfader.floatValue, autoMix.value, crossfadeSeconds.intValue)
    }
    if (next == "FX") autoMixBeforeFx.value = autoMix.value
    popup.value = next
}

/** The removal scope of the list on screen: the open playlist, the queue, or another page. */
internal fun visibleRemovalScope(
    playlists: BreakPlaylistStore,
    page: MutableState<String>,
    currentPlaylist: MutableIntState,
    homeOwner: BreakMonsterModel,
): String = when (page.value) {
    "QUEUE" -> "playlist:${playlists.queueIndex}"
    "PLAYLISTS" -> "playlist:${currentPlaylist.intValue}"
    else -> "page:${page.value}:${System.identityHashCode(homeOwner)}"
}

/** Search results are their own scope, renewed with each search. */
internal fun searchRemovalScope(searchRevision: MutableIntState): String = "search:${searchRevision.intValue}"

/** The playlist the list on screen shows: the queue on QUEUE, else the open playlist. */
private fun visibleOwner(playlists: BreakPlaylistStore, page: MutableState<String>, currentPlaylist: MutableIntState): Int =
    if (page.value == "QUEUE") playlists.queueIndex else currentPlaylist.intValue

/** The entries of the list on screen, in display order, as selection and range selection see them. */
private fun visibleEntries(
    localCatalog: List<BreakItem>,
    playlists: BreakPlaylistStore,
    searchSong: MutableState<Boolean>,
    searchResults: MutableState<List<TalvavelDiscovery.Track>>,
    localSearchOpen: MutableState<Boolean>,
    localSearchText: MutableState<String>,
    page: MutableState<String>,
    currentPlaylist: MutableIntState,
    hiddenRows: MutableState<Set<String>>,
): List<BreakPlaylistEntry> {
    val rows = when {
        localSearchOpen.value -> localCatalog
            .filter { localSearchText.value.isBlank() || "${it.name} ${it.fileName}".contains(localSearchText.value.trim(), true) }
            .map(BreakPlaylistEntry::device)
        searchSong.value -> searchResults.value.map { BreakPlaylistEntry(it.title, it.url, true, videoId = it.id) }
        else -> playlists.lists.getOrNull(visibleOwner(playlists, page, currentPlaylist)).orEmpty()
    }
    return rows.filterNot { it.uri in hiddenRows.value }
}

/** Ends multi-select and closes the pickers it opened. */
internal fun exitSongSelection(
    songInfoOpen: MutableState<Boolean>,
    quickAddToPlPicker: MutableState<Boolean>,
    quickSingleEntry: MutableState<BreakPlaylistEntry?>,
    selectMultiple: MutableState<Boolean>,
    selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    rangeArmed: MutableState<Boolean>,
    rangeAnchorUri: MutableState<String?>,
) {
    songInfoOpen.value = false
    quickAddToPlPicker.value = false
    quickSingleEntry.value = null
    selectMultiple.value = false
    selectedTracks.value = emptyMap()
    rangeArmed.value = false
    rangeAnchorUri.value = null
}

/** Starts multi-select with [entry] selected and as the anchor of a range. */
internal fun startSongSelection(
    entry: BreakPlaylistEntry,
    selectMultiple: MutableState<Boolean>,
    selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    rangeArmed: MutableState<Boolean>,
    rangeAnchorUri: MutableState<String?>,
) {
    selectMultiple.value = true
    selectedTracks.value = TeraSmartSongSelection.begin(emptyMap(), entry.uri, entry)
    rangeArmed.value = false
    rangeAnchorUri.value = entry.uri
}

/** A long press on a list row: closes the inline search and starts multi-select, unless a batch save runs. */
internal fun beginSongSelection(
    listSearch: TeraInlineListSearch,
    listSearchKeyboard: SoftwareKeyboardController?,
    multiSaving: MutableState<Boolean>,
    selectMultiple: MutableState<Boolean>,
    selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    rangeArmed: MutableState<Boolean>,
    rangeAnchorUri: MutableState<String?>,
    entry: BreakPlaylistEntry,
) {
    if (multiSaving.value) return
    listSearchKeyboard?.hide()
    listSearch.close()
    startSongSelection(entry, selectMultiple, selectedTracks, rangeArmed, rangeAnchorUri)
}

/** A long press while selecting arms a range from [item]; the next tap selects everything between. */
internal fun handleSelectionLongPress(
    item: BreakItem,
    selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    rangeArmed: MutableState<Boolean>,
    rangeAnchorUri: MutableState<String?>,
) {
    val entry = BreakPlaylistEntry.device(item)
    selectedTracks.value = TeraSmartSongSelection.begin(selectedTracks.value, entry.uri, entry)
    rangeAnchorUri.value = entry.uri
    rangeArmed.value = true
}

/**
 * A tap while selecting toggles [entry]; with a range armed it selects every visible row from the
 * anchor to [entry] instead.
 */
internal fun selectTrack(
    notice: MutableState<String?>,
    rangeArmed: MutableState<Boolean>,
    selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    localCatalog: List<BreakItem>,
    playlists: BreakPlaylistStore,
    model: BreakMonsterModel,
    combinedHome: List<TalvavelDiscovery.Track>,
    searchSong: MutableState<Boolean>,
    searchResults: MutableState<List<TalvavelDiscovery.Track>>,
    localSearchOpen: MutableState<Boolean>,
    localSearchText: MutableState<String>,
    page: MutableState<String>,
    currentPlaylist: MutableIntState,
    deviceSearchText: MutableState<String>,
    hiddenRows: MutableState<Set<String>>,
    homeOwner: BreakMonsterModel,
    homeFileSearchText: MutableState<String>,
    rangeAnchorUri: MutableState<String?>,
    entry: BreakPlaylistEntry,
) {
    val anchor = rangeAnchorUri.value
    if (rangeArmed.value && anchor != null) {
        val rows = visibleEntries(localCatalog, playlists, searchSong, searchResults, localSearchOpen, localSearchText, page, currentPlaylist, hiddenRows)
        if (rows.any { it.uri == anchor } && rows.any { it.uri == entry.uri }) {
            selectedTracks.value = TeraSmartSongSelection.selectRange(selectedTracks.value, rows, anchor, entry.uri) { it.uri }
            rangeArmed.value = false
            notice.value = "${selectedTracks.value.size} SELECTED"
            return
        }
    }
    rangeArmed.value = false
    selectedTracks.value = TeraSmartSongSelection.toggle(selectedTracks.value, entry.uri, entry)
    rangeAnchorUri.value = entry.uri
}

/** SELECT ALL: selects every visible row, or clears the selection when all are selected already. */
internal fun toggleSelectionAll(
    localCatalog: List<BreakItem>,
    playlists: BreakPlaylistStore,
    model: BreakMonsterModel,
    combinedHome: List<TalvavelDiscovery.Track>,
    searchSong: MutableState<Boolean>,
    searchResults: MutableState<List<TalvavelDiscovery.Track>>,
    localSearchOpen: MutableState<Boolean>,
    localSearchText: MutableState<String>,
    page: MutableState<String>,
    currentPlaylist: MutableIntState,
    deviceSearchText: MutableState<String>,
    hiddenRows: MutableState<Set<String>>,
    homeOwner: BreakMonsterModel,
    homeFileSearchText: MutableState<String>,
    selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    rangeArmed: MutableState<Boolean>,
    rangeAnchorUri: MutableState<String?>,
) {
    val rows = visibleEntries(localCatalog, playlists, searchSong, searchResults, localSearchOpen, localSearchText, page, currentPlaylist, hiddenRows)
    selectedTracks.value = TeraSmartSongSelection.toggleAll(selectedTracks.value, rows) { it.uri }
    rangeArmed.value = false
    rangeAnchorUri.value = null
}

/** Opens the add-to-playlist picker for one entry, or for the selection while selecting. */
internal fun openQuickAdd(
    selectMultiple: MutableState<Boolean>,
    quickSingleEntry: MutableState<BreakPlaylistEntry?>,
    quickSingleSource: MutableIntState,
    quickAddToPlPicker: MutableState<Boolean>,
    entry: BreakPlaylistEntry,
    sourceIndex: Int,
) {
    quickSingleEntry.value = if (selectMultiple.value) null else entry
    quickSingleSource.intValue = sourceIndex
    quickAddToPlPicker.value = true
}

/**
 * Stages the removal of [entries] from playlist [owner] (or from the search results, owner -1) for
 * [UNDO_SECONDS]; an earlier pending removal is committed first. TalvavelApp commits it when the
 * countdown ends.
 */
internal fun stageRemoval(
    undoRemoval: MutableState<TeraPendingRemoval?>,
    playlists: BreakPlaylistStore,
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
    owner: Int,
    entries: List<BreakPlaylistEntry>,
    scope: String,
) {
    if (entries.isEmpty()) return
    commitRemoval(undoRemoval, playlists, searchRevision, searchResults, hiddenRows)
    undoRemoval.value = TeraPendingRemoval(scope, owner, entries)
    undoSecondsRemaining.intValue = UNDO_SECONDS
    undoBlankFlash.value = true
    batchSwipeReveal.floatValue = 0f
    notice.value = if (entries.size == 1) "SONG REMOVED" else "${entries.size} SONGS REMOVED"
    exitSongSelection(songInfoOpen, quickAddToPlPicker, quickSingleEntry, selectMultiple, selectedTracks, rangeArmed, rangeAnchorUri)
}

/** Commits the pending removal, if any: out of its playlist, or out of the search results. */
internal fun commitRemoval(
    undoRemoval: MutableState<TeraPendingRemoval?>,
    playlists: BreakPlaylistStore,
    searchRevision: MutableIntState,
    searchResults: MutableState<List<TalvavelDiscovery.Track>>,
    hiddenRows: MutableState<Set<String>>,
) {
    val pending = undoRemoval.value ?: return
    undoRemoval.value = null
    if (pending.owner >= 0) {
        playlists.removeUris(pending.owner, pending.uris)
    } else if (pending.scope == searchRemovalScope(searchRevision)) {
        searchResults.value = searchResults.value.filterNot { it.url in pending.uris }
    } else {
        hiddenRows.value = hiddenRows.value + pending.uris
    }
}

/** Swipe-remove of one row of playlist [playlistIndex], with undo. */
internal fun swipeRemoveWithUndo(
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
    playlistIndex: Int,
    entry: BreakPlaylistEntry,
) = stageRemoval(
    undoRemoval, playlists, searchRevision, searchResults, hiddenRows, undoSecondsRemaining, undoBlankFlash, notice,
    batchSwipeReveal, songInfoOpen, quickAddToPlPicker, quickSingleEntry, selectMultiple, selectedTracks, rangeArmed,
    rangeAnchorUri, playlistIndex, listOf(entry), "playlist:$playlistIndex"
)

/** REMOVE on the selection: stages the selected rows of the list on screen for removal. */
internal fun removeSelection(
    playlists: BreakPlaylistStore,
    selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    searchSong: MutableState<Boolean>,
    page: MutableState<String>,
    currentPlaylist: MutableIntState,
    homeOwner: BreakMonsterModel,
    searchRevision: MutableIntState,
    undoRemoval: MutableState<TeraPendingRemoval?>,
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
    rangeArmed: MutableState<Boolean>,
    rangeAnchorUri: MutableState<String?>,
) {
    val search = searchSong.value
    stageRemoval(
        undoRemoval, playlists, searchRevision, searchResults, hiddenRows, undoSecondsRemaining, undoBlankFlash, notice,
        batchSwipeReveal, songInfoOpen, quickAddToPlPicker, quickSingleEntry, selectMultiple, selectedTracks, rangeArmed,
        rangeAnchorUri,
        if (search || (page.value != "QUEUE" && page.value != "PLAYLISTS")) -1 else visibleOwner(playlists, page, currentPlaylist),
        selectedTracks.value.values.toList(),
        if (search) searchRemovalScope(searchRevision) else visibleRemovalScope(playlists, page, currentPlaylist, homeOwner),
    )
}

/**
 * Moves one song from playlist [sourceIndex] to [targetIndex]; from the queue or the device (no
 * playlist source) it is copied, and a found YouTube song (a link, from a search, the feed or the
 * queue) is saved as a file through [saveSearchSong]. A negative target asks for a new playlist's name.
 */
internal fun transferSingleToPlaylist(
    playlists: BreakPlaylistStore,
    scope: CoroutineScope,
    selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    selectMultiple: MutableState<Boolean>,
    playlistName: MutableState<String>,
    playlistNameDialog: MutableState<String?>,
    notice: MutableState<String?>,
    context: Context,
    entry: BreakPlaylistEntry,
    sourceIndex: Int,
    targetIndex: Int,
) {
    if (targetIndex !in playlists.lists.indices) {
        selectedTracks.value = mapOf(entry.uri to entry)
        playlistName.value = ""
        playlistNameDialog.value = "$sourceIndex"
        return
    }
    if (sourceIndex == targetIndex) return
    val name = playlists.displayName(targetIndex)
    if (sourceIndex in playlists.lists.indices && sourceIndex != playlists.queueIndex) {
        notice.value = if (playlists.moveEntryTo(sourceIndex, targetIndex, entry.uri)) "MOVED TO $name" else "Cannot move track"
    } else if (BmqCodec.extractId(entry.uri) != null) {
        val model = ViewModelProvider(context as ViewModelStoreOwner)[BreakMonsterModel::class.java]
        scope.launch {
            notice.value = when (saveSearchSong(playlists, model, entry, targetIndex)) {
                BreakPlaylistStore.SearchSaveResult.ADDED -> "ADDED TO $name"
                BreakPlaylistStore.SearchSaveResult.ALREADY_PRESENT -> "ALREADY IN $name"
                BreakPlaylistStore.SearchSaveResult.FAILED -> "Cannot save track"
            }
        }
    } else {
        scope.launch { notice.value = if (playlists.addEntries(targetIndex, listOf(entry))) "ADDED TO $name" else "ALREADY IN $name" }
    }
    if (!selectMultiple.value) selectedTracks.value = emptyMap()
}

/**
 * Saves a found YouTube song (its link in [entry]) into playlist [index] as a .bmq file of that
 * playlist, right after the playing song and out of the queue; the file is deleted again when the
 * store refuses the entry.
 */
internal suspend fun saveSearchSong(
    playlists: BreakPlaylistStore,
    model: BreakMonsterModel,
    entry: BreakPlaylistEntry,
    index: Int,
): BreakPlaylistStore.SearchSaveResult {
    val videoId = BmqCodec.extractId(entry.uri) ?: return BreakPlaylistStore.SearchSaveResult.FAILED
    val savedFile = Ref.ObjectRef<BreakMonsterModel.SavedYoutubeFile?>()
    val result = runCatching {
        val title = withContext(Dispatchers.IO) { SongTitleResolver(entry.name, videoId).resolve() }
        val saved = withContext(Dispatchers.IO) { YoutubeFileSaver(model, index, title, entry.uri, savedFile)() }
        playlists.saveSearchToPlaylist(index, title, saved.uri, videoId, BreakPlaybackService.snapshot.trackUri)
    }.getOrDefault(BreakPlaylistStore.SearchSaveResult.FAILED)
    if (result == BreakPlaylistStore.SearchSaveResult.FAILED) savedFile.element?.let(::deleteSavedYoutubeFile)
    return result
}

/**
 * Stars (queues) or unstars a song. The wanted state shows at once through [pendingStarStates];
 * the store is written under [queueMutex], and a newer tap on the same song wins.
 */
internal fun addToQueue(
    knownVideoIds: SnapshotStateMap<String, String>,
    pendingStarEpochs: MutableMap<String, Long>,
    pendingStarStates: SnapshotStateMap<String, Boolean>,
    scope: CoroutineScope,
    queueMutex: Mutex,
    playlists: BreakPlaylistStore,
    context: Context,
    queuePlayed: MutableSet<String>,
    notice: MutableState<String?>,
    name: String,
    uri: String,
    youtube: Boolean,
    videoId: String? = null,
    wantStar: Boolean = true,
) {
    val epoch = System.nanoTime()
    pendingStarEpochs[uri] = epoch
    pendingStarStates[uri] = wantStar
    videoId?.let { knownVideoIds[uri] = it }
    scope.launch {
        val snapshot = BreakPlaybackService.snapshot
        val entry = BreakPlaylistEntry(name, uri, youtube, videoId = videoId ?: knownVideoIds[uri])
        val saved = queueMutex.withLock {
            playlists.setStarQueueEntry(entry, wantStar, snapshot.trackUri, snapshot.sessionActive)
        }
        if (pendingStarEpochs[uri] == epoch) {
            pendingStarEpochs.remove(uri)
            pendingStarStates.remove(uri)
        }
        if (!wantStar) queuePlayed.remove(uri)
        if (!saved) notice.value = "QUEUE NOT SAVED"
    }
}

/** Whether a song is starred: a pending tap first, then the queue by URI or video id. */
internal fun queued(
    knownVideoIds: SnapshotStateMap<String, String>,
    pendingStarStates: SnapshotStateMap<String, Boolean>,
    queueMembership: State<Pair<HashSet<String>, HashSet<String>>>,
    uri: String?,
    videoId: String? = null,
): Boolean {
    uri?.let { pendingStarStates[it] }?.let { return it }
    val (uris, videoIds) = queueMembership.value
    val id = videoId ?: uri?.let { knownVideoIds[it] }
    return (uri != null && uri in uris) || (id != null && id in videoIds)
}

/** Ends a one-song drag: a reorder in its playlist, a move to another, or a new playlist's name asked for. */
internal fun finishSongMove(
    songMove: TeraSongMoveController,
    playlists: BreakPlaylistStore,
    reorderHelpPrefs: SharedPreferences,
    rowsReordered: MutableState<Boolean>,
    pendingNewSongDrop: MutableState<Pair<Int, String>?>,
    notice: MutableState<String?>,
    commit: Boolean,
) {
    val result = songMove.finish(!commit, playlists) ?: return
    when {
        result == "ORDER_CHANGED" -> {
            rowsReordered.value = true
            reorderHelpPrefs.edit().putBoolean("reordered", true).apply()
        }
        result.startsWith("NEW_PLAYLIST:") -> {
            val (source, uri) = result.removePrefix("NEW_PLAYLIST:").split(':', limit = 2)
            pendingNewSongDrop.value = source.toInt() to uri
        }
        else -> notice.value = result
    }
}

/**
 * Ends a drag of the selection onto a playlist tile: the selected songs move there (copied from a
 * search), or a new playlist's name is asked for.
 */
internal fun finishBatchMove(
    controller: TeraSongMoveController,
    batchSwipeReveal: MutableFloatState,
    playlistName: MutableState<String>,
    playlistNameDialog: MutableState<String?>,
    playlists: BreakPlaylistStore,
    scope: CoroutineScope,
    searchSong: MutableState<Boolean>,
    page: MutableState<String>,
    currentPlaylist: MutableIntState,
    homeOwner: BreakMonsterModel,
    selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    notice: MutableState<String?>,
    context: Context,
    multiSaving: MutableState<Boolean>,
    multiSaveProgress: MutableState<Float?>,
    songInfoOpen: MutableState<Boolean>,
    quickAddToPlPicker: MutableState<Boolean>,
    quickSingleEntry: MutableState<BreakPlaylistEntry?>,
    selectMultiple: MutableState<Boolean>,
    rangeArmed: MutableState<Boolean>,
    rangeAnchorUri: MutableState<String?>,
    undoAfter: Boolean,
) {
    batchSwipeReveal.floatValue = 0f
    val destination = controller.finishBatch(undoAfter) ?: return
    if (destination == TeraSongMoveController.NEW_PLAYLIST_DESTINATION) {
        playlistName.value = ""
        playlistNameDialog.value = if (searchSong.value) "-1" else "${visibleOwner(playlists, page, currentPlaylist)}"
        return
    }
    val selection = selectedTracks.value.values.toList()
    val source = visibleOwner(playlists, page, currentPlaylist)
    multiSaving.value = true
    multiSaveProgress.value = null
    scope.launch {
        val name = playlists.displayName(destination)
        notice.value = if (searchSong.value || source == playlists.queueIndex) {
            if (playlists.addEntries(destination, selection)) "${selection.size} SONGS ADDED TO $name" else "ALREADY IN $name"
        } else {
            "${playlists.moveEntriesTo(source, destination, selection.mapTo(HashSet()) { it.uri })} SONGS MOVED TO $name"
        }
        multiSaving.value = false
        exitSongSelection(songInfoOpen, quickAddToPlPicker, quickSingleEntry, selectMultiple, selectedTracks, rangeArmed, rangeAnchorUri)
    }
}

/**
 * Starts playback of [entries] from [startIndex] as the list [owner] (a playlist index, or -1 for
 * the device and radio): a new playback intent cancels Billboard prefetching, closes any popup and
 * hands the list, less rows pending removal, to BreakPlaybackService.
 */
internal fun startPlayback(
    sourcePlayed: MutableSet<String>,
    model: BreakMonsterModel,
    playbackIntentEpoch: MutableLongState,
    billboardPrefetchJob: MutableState<Job?>,
    billboardNextPending: MutableState<Boolean>,
    playlistMergeSources: MutableState<List<Int>>,
    popup: MutableState<String?>,
    manualFaderDragging: MutableState<Boolean>,
    manualFaderAwaitingRelease: MutableState<Boolean>,
    crossfader: MutableFloatState,
    autoMix: MutableState<Boolean>,
    crossfadeSeconds: MutableIntState,
    pitchSemitones: MutableIntState,
    selectedFx: MutableIntState,
    selectedLoop: MutableState<Double?>,
    fxStatus: MutableState<String>,
    autoMixBeforeFx: MutableState<Boolean?>,
    undoRemoval: MutableState<TeraPendingRemoval?>,
    sourceKnown: MutableState<Boolean>,
    pendingSourceUri: MutableState<String?>,
    playbackBaseItems: MutableState<List<BreakItem>>,
    baseCursor: MutableIntState,
    playbackOwner: MutableState<Int>,
    queueSyncPending: MutableState<Boolean>,
    pendingSyncOwner: MutableIntState,
    entries: List<BreakPlaylistEntry>,
    startIndex: Int,
    owner: Int,
    playlistContext: String,
) {
    // Rows whose removal is still pending are not played.
    val pending = undoRemoval.value?.uris.orEmpty()
    val entry = entries.getOrNull(startIndex)?.takeIf { it.uri !in pending } ?: return
    val playable = entries.filter { it.uri !in pending }
    playbackIntentEpoch.longValue += 1
    billboardPrefetchJob.value?.cancel()
    billboardPrefetchJob.value = null
    billboardNextPending.value = false
    talvavelAppChangePopup(playlistMergeSources, popup, manualFaderDragging, manualFaderAwaitingRelease, crossfader, autoMix, crossfadeSeconds, pitchSemitones, selectedFx, selectedLoop, fxStatus, autoMixBeforeFx, null)
    val context = model.getApplication<Application>()
    playbackBaseItems.value = playable.mapNotNull { row ->
        DocumentFile.fromSingleUri(context, Uri.parse(row.uri))?.let { BreakItem(it, row.name, row.youtube) }
    }
    baseCursor.intValue = playable.indexOf(entry)
    playbackOwner.value = owner
    pendingSyncOwner.intValue = owner
    queueSyncPending.value = false
    sourceKnown.value = true
    pendingSourceUri.value = entry.uri
    sourcePlayed.clear()
    sourcePlayed += entry.uri
    model.errorSequence += 1
    model.activePlaybackItemUri = entry.uri
    model.activePlaybackPlaylistContext = playlistContext
    // With no session running, the saved track resumes where it stood.
    val resume = model.resumeCheckpoint?.takeIf { it.current.uri == entry.uri && !BreakPlaybackService.snapshot.sessionActive }
    model.resumeCheckpoint = null
    // The chosen play modes go into every start, a resumed one too.
    BreakPlaybackService.start(
        context,
        (resume?.request() ?: BreakPlaybackService.StartRequest(
            playable.map { BreakPlaybackService.Entry(it.uri, it.name) },
            entry.uri,
            random = false,
            repeat = false,
            volume = 1f,
            playlistContext = playlistContext,
        )).copy(random = model.random, repeat = model.repeat, repeatOne = model.repeatOne, repeatLast = model.repeatLast)
    )
}

/**
 * A queue change is pending while the session of [pendingSyncOwner] runs: the player's list becomes
 * the playing song, then TeraQueuePolicy.upcoming (queued songs after it, then the rest of the
 * source from [baseCursor], without played ones; with the list repeating, all of both).
 */
internal fun syncQueueToPlayback(
    playlists: BreakPlaylistStore,
    model: BreakMonsterModel,
    sourcePlayed: Set<String>,
    queuePlayed: Set<String>,
    playbackBaseItems: MutableState<List<BreakItem>>,
    baseCursor: MutableIntState,
    queueSyncPending: MutableState<Boolean>,
    pendingSyncOwner: MutableIntState,
) {
    val snapshot = BreakPlaybackService.snapshot
    val current = snapshot.currentUri
    val context = model.activePlaybackPlaylistContext
    if (!queueSyncPending.value || !snapshot.sessionActive || current == null || context == null) return
    queueSyncPending.value = false
    val queue = playlists.lists.getOrNull(playlists.queueIndex).orEmpty()
    val base = playbackBaseItems.value.map { it.file.uri.toString() to it.name }
    val names = (base + queue.map { it.uri to it.name }).toMap()
    val upcoming = TeraQueuePolicy.upcoming(
        current, base.map { it.first }, baseCursor.intValue, queue.map { it.uri }, pendingSyncOwner.intValue == playlists.queueIndex,
        cycle = model.repeat, sourcePlayed = sourcePlayed, queuePlayed = queuePlayed, repeating = model.repeat,
    )
    BreakPlaybackService.refreshList(context, (listOf(current) + upcoming).map { BreakPlaybackService.Entry(it, names[it] ?: snapshot.currentName.orEmpty()) })
}

/** A tap on a row of a stored playlist (or the queue) plays that playlist from the row. */
internal fun playStoredPlaylist(
    playlists: BreakPlaylistStore,
    notice: MutableState<String?>,
    combinedHome: List<TalvavelDiscovery.Track>,
    sourcePlayed: MutableSet<String>,
    queuePlayed: MutableSet<String>,
    model: BreakMonsterModel,
    playbackIntentEpoch: MutableLongState,
    billboardPrefetchJob: MutableState<Job?>,
    billboardNextPending: MutableState<Boolean>,
    playlistMergeSources: MutableState<List<Int>>,
    popup: MutableState<String?>,
    manualFaderDragging: MutableState<Boolean>,
    manualFaderAwaitingRelease: MutableState<Boolean>,
    crossfader: MutableFloatState,
    autoMix: MutableState<Boolean>,
    crossfadeSeconds: MutableIntState,
    pitchSemitones: MutableIntState,
    selectedFx: MutableIntState,
    selectedLoop: MutableState<Double?>,
    fxStatus: MutableState<String>,
    autoMixBeforeFx: MutableState<Boolean?>,
    page: MutableState<String>,
    radioItems: MutableState<List<RadioStation>>,
    homeOwner: BreakMonsterModel,
    searchResults: MutableState<List<TalvavelDiscovery.Track>>,
    undoRemoval: MutableState<TeraPendingRemoval?>,
    searchRevision: MutableIntState,
    sourceKnown: MutableState<Boolean>,
    pendingSourceUri: MutableState<String?>,
    playbackBaseItems: MutableState<List<BreakItem>>,
    baseCursor: MutableIntState,
    playbackOwner: MutableState<Int>,
    queueSyncPending: MutableState<Boolean>,
    pendingSyncOwner: MutableIntState,
    playlistIndex: Int,
    index: Int,
) {
    val entries = playlists.lists.getOrNull(playlistIndex)?.toList().orEmpty()
    val entry = entries.getOrNull(index) ?: return
    if (entry.missing) {
        notice.value = "SONG NOT FOUND"
        return
    }
    if (playlistIndex == playlists.queueIndex) queuePlayed += entry.uri
    startPlayback(
        sourcePlayed, model, playbackIntentEpoch, billboardPrefetchJob, billboardNextPending, playlistMergeSources, popup,
        manualFaderDragging, manualFaderAwaitingRelease, crossfader, autoMix, crossfadeSeconds, pitchSemitones, selectedFx,
        selectedLoop, fxStatus, autoMixBeforeFx, undoRemoval, sourceKnown, pendingSourceUri, playbackBaseItems, baseCursor, playbackOwner,
        queueSyncPending, pendingSyncOwner, entries, index, playlistIndex, playlists.playbackContext(playlistIndex),
    )
}

/** Plays device songs (the local library or a search of it) from [startIndex]. */
internal fun playItems(
    playlists: BreakPlaylistStore,
    combinedHome: List<TalvavelDiscovery.Track>,
    sourcePlayed: MutableSet<String>,
    queuePlayed: MutableSet<String>,
    model: BreakMonsterModel,
    notice: MutableState<String?>,
    playbackIntentEpoch: MutableLongState,
    billboardPrefetchJob: MutableState<Job?>,
    billboardNextPending: MutableState<Boolean>,
    playlistMergeSources: MutableState<List<Int>>,
    popup: MutableState<String?>,
    manualFaderDragging: MutableState<Boolean>,
    manualFaderAwaitingRelease: MutableState<Boolean>,
    crossfader: MutableFloatState,
    autoMix: MutableState<Boolean>,
    crossfadeSeconds: MutableIntState,
    pitchSemitones: MutableIntState,
    selectedFx: MutableIntState,
    selectedLoop: MutableState<Double?>,
    fxStatus: MutableState<String>,
    autoMixBeforeFx: MutableState<Boolean?>,
    page: MutableState<String>,
    radioItems: MutableState<List<RadioStation>>,
    homeOwner: BreakMonsterModel,
    searchResults: MutableState<List<TalvavelDiscovery.Track>>,
    undoRemoval: MutableState<TeraPendingRemoval?>,
    searchRevision: MutableIntState,
    sourceKnown: MutableState<Boolean>,
    pendingSourceUri: MutableState<String?>,
    playbackBaseItems: MutableState<List<BreakItem>>,
    baseCursor: MutableIntState,
    playbackOwner: MutableState<Int>,
    queueSyncPending: MutableState<Boolean>,
    pendingSyncOwner: MutableIntState,
    items: List<BreakItem>,
    startIndex: Int,
) = startPlayback(
    sourcePlayed, model, playbackIntentEpoch, billboardPrefetchJob, billboardNextPending, playlistMergeSources, popup,
    manualFaderDragging, manualFaderAwaitingRelease, crossfader, autoMix, crossfadeSeconds, pitchSemitones, selectedFx,
    selectedLoop, fxStatus, autoMixBeforeFx, undoRemoval, sourceKnown, pendingSourceUri, playbackBaseItems, baseCursor,
    playbackOwner, queueSyncPending, pendingSyncOwner, items.map(BreakPlaylistEntry::device), startIndex, -1, "device",
)

/** Plays a radio station and remembers it as the radio of the page it was started from. */
internal fun playRadio(
    playlists: BreakPlaylistStore,
    notice: MutableState<String?>,
    page: MutableState<String>,
    radioOriginPage: MutableState<String>,
    currentPlaylist: MutableIntState,
    sessionRadioByPage: MutableState<Map<String, RadioStation?>>,
    combinedHome: List<TalvavelDiscovery.Track>,
    sourcePlayed: MutableSet<String>,
    queuePlayed: MutableSet<String>,
    model: BreakMonsterModel,
    playbackIntentEpoch: MutableLongState,
    billboardPrefetchJob: MutableState<Job?>,
    billboardNextPending: MutableState<Boolean>,
    playlistMergeSources: MutableState<List<Int>>,
    popup: MutableState<String?>,
    manualFaderDragging: MutableState<Boolean>,
    manualFaderAwaitingRelease: MutableState<Boolean>,
    crossfader: MutableFloatState,
    autoMix: MutableState<Boolean>,
    crossfadeSeconds: MutableIntState,
    pitchSemitones: MutableIntState,
    selectedFx: MutableIntState,
    selectedLoop: MutableState<Double?>,
    fxStatus: MutableState<String>,
    autoMixBeforeFx: MutableState<Boolean?>,
    radioItems: MutableState<List<RadioStation>>,
    homeOwner: BreakMonsterModel,
    searchResults: MutableState<List<TalvavelDiscovery.Track>>,
    undoRemoval: MutableState<TeraPendingRemoval?>,
    searchRevision: MutableIntState,
    sourceKnown: MutableState<Boolean>,
    pendingSourceUri: MutableState<String?>,
    playbackBaseItems: MutableState<List<BreakItem>>,
    baseCursor: MutableIntState,
    playbackOwner: MutableState<Int>,
    queueSyncPending: MutableState<Boolean>,
    pendingSyncOwner: MutableIntState,
    context: Context,
    station: RadioStation,
) {
    radioOriginPage.value = page.value
    sessionRadioByPage.value = sessionRadioByPage.value + (page.value to station)
    if (radioItems.value.none { it.url == station.url }) radioItems.value = radioItems.value + station
    startPlayback(
        sourcePlayed, model, playbackIntentEpoch, billboardPrefetchJob, billboardNextPending, playlistMergeSources, popup,
        manualFaderDragging, manualFaderAwaitingRelease, crossfader, autoMix, crossfadeSeconds, pitchSemitones, selectedFx,
        selectedLoop, fxStatus, autoMixBeforeFx, undoRemoval, sourceKnown, pendingSourceUri, playbackBaseItems, baseCursor,
        playbackOwner, queueSyncPending, pendingSyncOwner, listOf(BreakPlaylistEntry(station.name, station.url, false, sourceKind = "RADIO")),
        0, -1, "radio",
    )
}
