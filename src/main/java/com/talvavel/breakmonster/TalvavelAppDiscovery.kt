/*
 * Handles the main screen's Billboard taps and the LOCAL SEARCH panel's helpers, working only
 * through the Compose state objects and stores handed in by the caller. A chart tap either goes to
 * the queue through addToQueue or goes to playBillboardTrack, which resolves the song, starts it
 * as a one-entry playlist and then launches a prefetch coroutine that runs
 * resolveBillboardSongLoop over the chart from that song on. playbackIntentEpoch is the shared
 * guard: a lookup whose captured epoch no longer matches is dropped. The row marker in
 * billboardResolving and the lookup key both use the form "year:trackKey". The local search
 * helpers recheck a tapped row, decide between playing and queueing, and save the page to leave to
 * in shared preferences.
 */
package com.talvavel.breakmonster

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/*
 * The main screen's Billboard and local search actions: resolving and playing chart songs, and the
 * helpers of the LOCAL SEARCH panel.
 */

/**
 * A tap on a Billboard song. With [autoQueue] null the song is resolved and played, the rest of the
 * chart from it resolving behind it (resolveBillboardSongLoop); otherwise it is resolved and starred
 * (true) or unstarred (false) in the queue. [billboardResolving] names the song being looked up.
 */
internal fun resolveBillboardSong(
    context: Context,
    scope: CoroutineScope,
    billboardYear: MutableIntState,
    billboardTracks: MutableState<List<BillboardHiddenCatalog.ChartTrack>>,
    playbackIntentEpoch: MutableLongState,
    billboardPrefetchJob: MutableState<Job?>,
    billboardNextPending: MutableState<Boolean>,
    billboardResolving: MutableState<String?>,
    model: BreakMonsterModel,
    knownVideoIds: SnapshotStateMap<String, String>,
    billboardResolved: SnapshotStateMap<String, TalvavelDiscovery.Track>,
    notice: MutableState<String?>,
    pendingStarEpochs: MutableMap<String, Long>,
    pendingStarStates: SnapshotStateMap<String, Boolean>,
    queueMutex: Mutex,
    playlists: BreakPlaylistStore,
    queuePlayed: MutableSet<String>,
    combinedHome: List<TalvavelDiscovery.Track>,
    sourcePlayed: MutableSet<String>,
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
    track: BillboardHiddenCatalog.ChartTrack,
    autoQueue: Boolean? = null,
    year: Int = billboardYear.intValue,
) {
    // A null autoQueue means the tap plays the song; true or false means it only changes the
    // song's star in the queue.
    if (autoQueue == null) {
        // The loaded chart is reused only when it belongs to the requested year. For example, with
        // billboardYear at 1985 and year 1990, chart is null and playBillboardTrack reads 1990
        // from the catalog.
        val chart = billboardTracks.value.takeIf { year == billboardYear.intValue }
        playBillboardTrack(
            context, scope, year, chart, track, billboardResolving, knownVideoIds, billboardResolved, notice, sourcePlayed, model,
            playbackIntentEpoch, billboardPrefetchJob, billboardNextPending, playlistMergeSources, popup, manualFaderDragging,
            manualFaderAwaitingRelease, crossfader, autoMix, crossfadeSeconds, pitchSemitones, selectedFx, selectedLoop, fxStatus,
            autoMixBeforeFx, undoRemoval, sourceKnown, pendingSourceUri, playbackBaseItems, baseCursor, playbackOwner,
            queueSyncPending, pendingSyncOwner,
        )
        // Returning here keeps a play tap from also reaching the queue path below.
        return
    }
    // Prefixing the year keeps the same track key from two chart years apart. For example, year
    // 1984 with key k gives "1984:k".
    val key = "$year:${track.key}"
    billboardResolving.value = key
    scope.launch {
        // runCatching folds a thrown lookup error into null, so an error and a song with no match
        // are handled the same way.
        val remote = runCatching { resolveBillboardReference(billboardResolved, context, track, year) }.getOrNull()
        // The marker is cleared only if it still names this song, so a newer tap's marker stays on
        // screen.
        if (billboardResolving.value == key) billboardResolving.value = null
        // Reached both when nothing matched and when the lookup threw.
        if (remote == null) {
            notice.value = "No verified Billboard audio"
            return@launch
        }
        // The resolved title, URL and id are queued with the YouTube flag set, and autoQueue is
        // passed as the star (true) or unstar (false) request.
        addToQueue(
            knownVideoIds, pendingStarEpochs, pendingStarStates, scope, queueMutex, playlists, context, queuePlayed, notice,
            remote.title, remote.url, true, remote.id, autoQueue,
        )
    }
}

/** A Billboard match of the local search with no local file: closes the search and plays the song from its chart. */
internal fun openBillboardSong(
    entry: BillboardHiddenCatalog.SearchEntry,
    scope: CoroutineScope,
    playbackIntentEpoch: MutableLongState,
    billboardPrefetchJob: MutableState<Job?>,
    billboardNextPending: MutableState<Boolean>,
    playlistMergeSources: MutableState<List<Int>>,
    billboardResolved: SnapshotStateMap<String, TalvavelDiscovery.Track>,
    context: Context,
    playlists: BreakPlaylistStore,
    model: BreakMonsterModel,
    queuePlayed: MutableSet<String>,
    combinedHome: List<TalvavelDiscovery.Track>,
    searchResults: MutableState<List<TalvavelDiscovery.Track>>,
    page: MutableState<String>,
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
    setLocalSearchOpen: (Boolean) -> Unit,
    radioItems: MutableState<List<RadioStation>>,
    homeOwner: BreakMonsterModel,
    undoRemoval: MutableState<TeraPendingRemoval?>,
    searchRevision: MutableIntState,
    notice: MutableState<String?>,
    knownVideoIds: SnapshotStateMap<String, String>,
    sourcePlayed: MutableSet<String>,
    sourceKnown: MutableState<Boolean>,
    pendingSourceUri: MutableState<String?>,
    playbackBaseItems: MutableState<List<BreakItem>>,
    baseCursor: MutableIntState,
    playbackOwner: MutableState<Int>,
    queueSyncPending: MutableState<Boolean>,
    pendingSyncOwner: MutableIntState,
) {
    // The panel closes at once, before the lookup has finished.
    setLocalSearchOpen(false)
    // Both the chart and the resolving marker are null. The chart of entry.year is therefore read
    // from the catalog, and no row shows a lookup marker.
    playBillboardTrack(
        context, scope, entry.year, null, entry.track, null, knownVideoIds, billboardResolved, notice, sourcePlayed, model,
        playbackIntentEpoch, billboardPrefetchJob, billboardNextPending, playlistMergeSources, popup, manualFaderDragging,
        manualFaderAwaitingRelease, crossfader, autoMix, crossfadeSeconds, pitchSemitones, selectedFx, selectedLoop, fxStatus,
        autoMixBeforeFx, undoRemoval, sourceKnown, pendingSourceUri, playbackBaseItems, baseCursor, playbackOwner,
        queueSyncPending, pendingSyncOwner,
    )
}

/**
 * Resolves [track] of [year] and plays it as the Billboard list of that year; a newer playback
 * intent meanwhile drops it. The chart ([chart], else read from the catalog) then resolves from
 * the song on as billboardPrefetchJob.
 */
private fun playBillboardTrack(
    context: Context,
    scope: CoroutineScope,
    year: Int,
    chart: List<BillboardHiddenCatalog.ChartTrack>?,
    track: BillboardHiddenCatalog.ChartTrack,
    billboardResolving: MutableState<String?>?,
    knownVideoIds: SnapshotStateMap<String, String>,
    billboardResolved: SnapshotStateMap<String, TalvavelDiscovery.Track>,
    notice: MutableState<String?>,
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
) {
    // This is the same key form as resolveBillboardSong, so the tapped row's marker and its
    // cleanup refer to the same string.
    val key = "$year:${track.key}"
    // The epoch is captured before the lookup so the check after it can tell whether another
    // playback was requested meanwhile.
    val intent = playbackIntentEpoch.longValue
    // The safe call is needed because openBillboardSong passes no marker state.
    billboardResolving?.value = key
    notice.value = "SEARCHING ${track.label}"
    scope.launch {
        // A failed lookup becomes null here, just as in resolveBillboardSong.
        val remote = runCatching { resolveBillboardReference(billboardResolved, context, track, year) }.getOrNull()
        // The marker is cleared before the epoch check, so a dropped lookup still removes its own
        // marker.
        if (billboardResolving?.value == key) billboardResolving.value = null
        // A changed epoch means a newer intent exists; the result is discarded without any notice.
        if (intent != playbackIntentEpoch.longValue) return@launch
        if (remote == null) {
            notice.value = "No verified Billboard audio"
            return@launch
        }
        // The entry's URI comes from the playback item built for the remote track, not from the
        // remote URL itself.
        val item = TeraDiscoveryPlayback.item(context, remote)
        val uri = item.file.uri.toString()
        // The video id is recorded under the playback item's URI.
        knownVideoIds[uri] = remote.id
        // One context per year is shared by the started entry and the prefetch loop.
        val playlistContext = BillboardPlaybackOrder.context(year)
        // Playback starts with a single entry at index 0; the rest of the chart is added later by
        // the prefetch loop.
        startPlayback(
            sourcePlayed, model, playbackIntentEpoch, billboardPrefetchJob, billboardNextPending, playlistMergeSources, popup,
            manualFaderDragging, manualFaderAwaitingRelease, crossfader, autoMix, crossfadeSeconds, pitchSemitones, selectedFx,
            selectedLoop, fxStatus, autoMixBeforeFx, undoRemoval, sourceKnown, pendingSourceUri, playbackBaseItems, baseCursor,
            playbackOwner, queueSyncPending, pendingSyncOwner,
            listOf(BreakPlaylistEntry(remote.title, uri, true, videoId = remote.id, sourceContext = playlistContext)), 0, -1, playlistContext,
        )
        // The epoch is read after startPlayback, so the loop receives the value current once this
        // playback has begun, not the one captured at the tap.
        val generation = playbackIntentEpoch.longValue
        // The prefetch coroutine's Job is kept in billboardPrefetchJob.
        billboardPrefetchJob.value = scope.launch {
            // A supplied chart is used as is. Otherwise the year is read on the IO dispatcher, and
            // a read failure gives an empty list.
            val rows = chart ?: withContext(Dispatchers.IO) { runCatching { BillboardHiddenCatalog.readTracks(context, year) }.getOrDefault(emptyList()) }
            // The order starts at the selected track with wrap off. The list is seeded with the
            // already resolved item.
            resolveBillboardSongLoop(
                BillboardPlaybackOrder.fromSelection(rows, track, wrap = false), generation, year, context, knownVideoIds,
                mutableListOf(item), playlistContext, model, playbackIntentEpoch, billboardResolved, playbackBaseItems,
                billboardNextPending, notice,
            )
        }
    }
}

/** Shows or hides the LOCAL SEARCH panel. */
internal fun setLocalSearchOpen(localSearchOpen: MutableState<Boolean>, open: Boolean) {
    localSearchOpen.value = open
}

/**
 * Starts dictation for [target] ("LOCAL" fills the local search), asking for the microphone first
 * when it is not granted; the launcher's answer starts it then. Dictation into an announcement
 * keeps the text typed so far as its prefix.
 */
internal fun startVoiceSearch(
    builtinDictation: TeraDeviceMicDictation,
    context: Context,
    voicePermission: ManagedActivityResultLauncher<String, Boolean>,
    voiceSearchTarget: MutableState<String>,
    announcementText: MutableState<String>,
    announcementVoicePrefix: MutableState<String>,
    target: String,
) {
    // The target is set before either branch so it is already in place when the permission answer
    // arrives.
    voiceSearchTarget.value = target
    // Only the ANNOUNCEMENT target keeps its current text as a prefix; every other target starts
    // with an empty prefix.
    announcementVoicePrefix.value = if (target == "ANNOUNCEMENT") announcementText.value else ""
    // When the permission is already granted, dictation begins right away.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        builtinDictation.start()
    } else {
        // Otherwise only the permission request is made here; dictation starts from the launcher's
        // answer.
        voicePermission.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/**
 * The tapped local search row as it stands now: still among the [filtered] rows, not hidden, and
 * (for a device file) still there; null drops the tap. The list's inline search closes.
 */
internal fun resolveStaleSong(
    browserItem: BreakItem,
    filtered: List<BreakItem>,
    combinedHome: List<TalvavelDiscovery.Track>,
    page: MutableState<String>,
    searchSong: MutableState<Boolean>,
    searchResults: MutableState<List<TalvavelDiscovery.Track>>,
    context: Context,
    currentPlaylist: MutableIntState,
    model: BreakMonsterModel,
    listSearch: TeraInlineListSearch,
    deviceSearchText: MutableState<String>,
    hiddenRows: MutableState<Set<String>>,
    homeOwner: BreakMonsterModel,
    homeFileSearchText: MutableState<String>,
    sourcePlayed: MutableSet<String>,
): BreakPlaylistEntry? {
    // Rows are matched by their URI string, not by object identity.
    val uri = browserItem.file.uri.toString()
    // The entry is built from the row found in the current filtered list, not from the tapped
    // object. A row that has left the list drops the tap.
    val item = filtered.firstOrNull { it.file.uri.toString() == uri } ?: return null
    // A hidden URI drops the tap. The file-existence check applies only to non-YouTube rows, so
    // BMQ rows skip it.
    if (uri in hiddenRows.value || (!item.isYoutube && !item.file.exists())) return null
    // The inline search closes only when the tap is accepted.
    listSearch.close()
    return BreakPlaylistEntry.device(item)
}

/** Whether a device item is the same song as a chart entry: its BMQ video id, else its title. */
internal fun songIdentityMatches(item: BreakItem, videoId: String?, title: String): Boolean {
    // A YouTube item's id comes from its BMQ URI, else from the file name up to the first dot
    // ("abc.bmq" gives "abc"). A non-YouTube item gets null and can match only by title.
    val itemId = if (item.isYoutube) BmqCodec.extractId(item.file.uri.toString()) ?: item.fileName.substringBefore('.') else null
    // When a chart video id is known and equal to the item's id, that decides the match without
    // comparing titles.
    if (videoId != null && itemId == videoId) return true
    // Em dashes in the chart title become spaces before the title matcher is built and applied to
    // the item's name.
    return TeraLocalSearch.titleMatcher(title.replace("—", " "))(item.name)
}

/** (the video id is known, the video is queued) for a Billboard row of the local search. */
internal fun isNavigationQueuedVideo(
    queueMembership: State<Pair<HashSet<String>, HashSet<String>>>,
    videoId: String?,
): Pair<Boolean, Boolean> = (videoId != null) to (videoId != null && videoId in queueMembership.value.second)

/**
 * Plays a song of the local search: [entry] within the search's current matches, or alone when it
 * is no longer among them. Without [immediate] it is starred to the queue instead.
 */
internal fun playSong(
    localCatalog: List<BreakItem>,
    localSearchText: MutableState<String>,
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
    knownVideoIds: SnapshotStateMap<String, String>,
    pendingStarEpochs: MutableMap<String, Long>,
    pendingStarStates: SnapshotStateMap<String, Boolean>,
    scope: CoroutineScope,
    queueMutex: Mutex,
    context: Context,
    entry: BreakPlaylistEntry,
    immediate: Boolean,
) {
    // A non-immediate request adds the entry to the queue with its own name, URI, YouTube flag and
    // video id, and plays nothing.
    if (!immediate) {
        addToQueue(knownVideoIds, pendingStarEpochs, pendingStarStates, scope, queueMutex, playlists, context, queuePlayed, notice, entry.name, entry.uri, entry.youtube, entry.videoId)
        return
    }
    // The matches are computed again from the current search text, because they may have changed
    // since the row was drawn.
    val matches = TeraLocalSearch.filter(localCatalog, localSearchText.value)
    // A result of -1 means the entry is no longer among the matches.
    val at = matches.indexOfFirst { it.file.uri.toString() == entry.uri }
    // When found, the whole match list plays from the entry: five matches with the entry third
    // give at = 2. When not found, only catalog items with the same URI play.
    val items = if (at >= 0) matches else localCatalog.filter { it.file.uri.toString() == entry.uri }
    // maxOf turns -1 into 0, so the fallback list starts at its first item.
    playItems(
        playlists, combinedHome, sourcePlayed, queuePlayed, model, notice, playbackIntentEpoch, billboardPrefetchJob,
        billboardNextPending, playlistMergeSources, popup, manualFaderDragging, manualFaderAwaitingRelease, crossfader, autoMix,
        crossfadeSeconds, pitchSemitones, selectedFx, selectedLoop, fxStatus, autoMixBeforeFx, page, radioItems, homeOwner,
        searchResults, undoRemoval, searchRevision, sourceKnown, pendingSourceUri, playbackBaseItems, baseCursor, playbackOwner,
        queueSyncPending, pendingSyncOwner, items, maxOf(at, 0),
    )
}

/**
 * Saves where a play from the local search leaves the screen: the page under the closing panel
 * (strings: the page and the search text) and the panel closed (booleans).
 */
internal fun persistPageDestination(
    context: Context,
    page: MutableState<String>,
    localSearchText: MutableState<String>,
    editBooleans: Boolean,
    editStrings: Boolean,
) {
    // Every field goes to one editor on this preferences file, so the chosen keys are written
    // together.
    val editor = context.getSharedPreferences("talvavel_page_destination", Context.MODE_PRIVATE).edit()
    // With editBooleans set, the panel is saved as closed.
    if (editBooleans) editor.putBoolean("local_search_open", false)
    // With editStrings set, the current page and search text are both saved.
    if (editStrings) editor.putString("page", page.value).putString("local_search_text", localSearchText.value)
    // apply() updates the in-memory preferences at once and writes them to disk in the background.
    editor.apply()
}

/** A device or BMQ song of the local search: tap plays, long press selects; the star shows in the queue view. */
@Composable
internal fun BreakBrowserRow(
    item: BreakItem,
    playing: Boolean,
    inQueueView: Boolean,
    selectMultiple: Boolean,
    selected: Boolean,
    rangeSelectionArmed: Boolean,
    onLongSelect: () -> Unit,
    onStar: () -> Unit,
    onPlay: () -> Unit,
) {
    // The leading glyph is ↕ for a selected row while range selection is armed, ▶ for a YouTube
    // item and ♫ for anything else. The star handler exists only in the queue view and ignores its
    // argument.
    TalvavelSongRow(
        title = item.name,
        onClick = onPlay,
        leading = if (rangeSelectionArmed && selected) "↕" else if (item.isYoutube) "▶" else "♫",
        onStar = if (inQueueView) { _ -> onStar() } else null,
        onLongPress = onLongSelect,
        uri = item.file.uri.toString(),
        playing = playing,
        selectionMode = selectMultiple,
        selected = selected,
        subtitle = item.fileName,
    )
}

/**
 * A Billboard chart match of the local search: tap plays it (a local copy first), the year opens
 * its chart page. A starred song shows ★.
 */
@Composable
internal fun BillboardLocalSearchRow(
    match: BillboardHiddenCatalog.SearchEntry,
    resolved: TalvavelDiscovery.Track?,
    knownVideoIds: SnapshotStateMap<String, String>,
    pendingStarStates: SnapshotStateMap<String, Boolean>,
    deviceRemovalPending: Boolean,
    onOpen: () -> Unit,
    onPlay: () -> Unit,
) {
    // A pending star state for the resolved URL decides the star. With no resolved track, or no
    // pending state for it, the value falls back to deviceRemovalPending.
    val starred = resolved?.let { pendingStarStates[it.url] } ?: deviceRemovalPending
    // The ✓ appears only when knownVideoIds maps the resolved URL to that same video id. The URI
    // is empty until the song is resolved, and both a long press and the year button call onOpen.
    TalvavelSongRow(
        title = match.track.label,
        onClick = onPlay,
        leading = if (starred) "★" else "♫",
        number = match.track.rank,
        onLongPress = onOpen,
        uri = resolved?.url.orEmpty(),
        subtitle = "BILLBOARD ${match.year}" + if (resolved != null && knownVideoIds[resolved.url] == resolved.id) " · ✓" else "",
        trailing = { TeraTextButton("${match.year}", onOpen) },
    )
}
