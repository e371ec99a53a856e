/*
 * Turns a tapped discovery song into either a queue addition or a new playback list. When
 * enqueuing, the next-slot case goes through addToQueue. The end-of-queue case appends one entry
 * to the queue playlist under queueMutex in a coroutine and reports the outcome in notice. When
 * playing, the current search results or home list is reordered around the chosen track. Its
 * entries are then rebuilt and handed to startPlayback, starting at index 0 with a context named
 * after the active page or SEARCH.
 */
package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A discovery track (a YouTube watch URL from HOME or SONG SEARCH). Tapped, it plays first and the
 * rest of its list (search results while searching, else the HOME list) follows, wrapping around.
 * With [enqueue] it goes to the queue instead: right after the playing song with [enqueueNext]
 * (as a star does), else at the end.
 */
internal fun discoverySong(
    combinedHome: List<TalvavelDiscovery.Track>,
    model: BreakMonsterModel,
    knownVideoIds: SnapshotStateMap<String, String>,
    pendingStarEpochs: MutableMap<String, Long>,
    pendingStarStates: SnapshotStateMap<String, Boolean>,
    scope: CoroutineScope,
    queueMutex: Mutex,
    playlists: BreakPlaylistStore,
    context: Context,
    queuePlayed: MutableSet<String>,
    notice: MutableState<String?>,
    searchSong: MutableState<Boolean>,
    searchText: MutableState<String>,
    searchResults: MutableState<List<TalvavelDiscovery.Track>>,
    page: MutableState<String>,
    homeOwner: BreakMonsterModel,
    sourcePlayed: MutableSet<String>,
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
    undoRemoval: MutableState<TeraPendingRemoval?>,
    searchRevision: MutableIntState,
    sourceKnown: MutableState<Boolean>,
    pendingSourceUri: MutableState<String?>,
    playbackBaseItems: MutableState<List<BreakItem>>,
    baseCursor: MutableIntState,
    playbackOwner: MutableState<Int>,
    queueSyncPending: MutableState<Boolean>,
    pendingSyncOwner: MutableIntState,
    song: SongToQueue,
    enqueue: Boolean = false,
    enqueueNext: Boolean = false,
) {
    // The URL-to-id mapping is written before either branch, so the queue path (which receives
    // knownVideoIds) and playback both see the id for this URL.
    knownVideoIds[song.url] = song.id
    if (enqueue) {
        if (enqueueNext) {
            // Placing the song right after the playing one is left to addToQueue, which also
            // receives the pending star maps and the played set.
            addToQueue(knownVideoIds, pendingStarEpochs, pendingStarStates, scope, queueMutex, playlists, context, queuePlayed, notice, song.title, song.url, true, song.id)
        } else scope.launch {
            val entry = BreakPlaylistEntry(song.title, song.url, true, sourceKind = "TERA_HOME_DISCOVERY", videoId = song.id)
            // Taking queueMutex serialises this write with other queue edits that share the same
            // mutex; the Boolean from addEntries chooses the notice.
            val saved = queueMutex.withLock { playlists.addEntries(playlists.queueIndex, listOf(entry)) }
            notice.value = if (saved) "ADDED TO ${playlists.displayName(playlists.queueIndex)}" else "QUEUE NOT SAVED"
        }
        // Returning here keeps an enqueued song from touching current playback.
        return
    }
    val selected = TalvavelDiscovery.Track(song.id, song.title, song.url)
    // A throw from selectedFirst is reported as SONG NOT FOUND, and the return inside getOrElse
    // leaves discoverySong without starting playback.
    val order = runCatching {
        TeraDiscoveryPlayback.selectedFirst(if (searchSong.value) searchResults.value else combinedHome, selected)
    }.getOrElse {
        notice.value = "SONG NOT FOUND"
        return
    }
    // The label is SEARCH while the song search is open, else the current page name; it becomes
    // the unstored playback context.
    val source = if (searchSong.value) "SEARCH" else page.value
    // URLs are rebuilt from each track id rather than copied from the track. Index 0 is the tapped
    // song, so for a home list [A, B, C] with B tapped the documented order is [B, C, A].
    startPlayback(
        sourcePlayed, model, playbackIntentEpoch, billboardPrefetchJob, billboardNextPending, playlistMergeSources, popup,
        manualFaderDragging, manualFaderAwaitingRelease, crossfader, autoMix, crossfadeSeconds, pitchSemitones, selectedFx,
        selectedLoop, fxStatus, autoMixBeforeFx, undoRemoval, sourceKnown, pendingSourceUri, playbackBaseItems, baseCursor,
        playbackOwner, queueSyncPending, pendingSyncOwner,
        order.map { BreakPlaylistEntry(it.title, TeraDiscoveryPlayback.url(it.id), true, sourceKind = "TERA_HOME_DISCOVERY", videoId = it.id) },
        0, -1, TeraPlaybackSourcePolicy.contextForUnstored(source),
    )
}
