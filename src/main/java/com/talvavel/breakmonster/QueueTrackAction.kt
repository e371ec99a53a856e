/*
 * Turns one discovery track into a queue request: invoke takes a flag choosing Next or Last, wraps
 * the track's title, url and id in a SongToQueue, and hands it to discoverySong with enqueue set.
 * Every piece of shared screen and playback state held here goes along with it. Because the class
 * implements (Boolean) -> Unit, an instance can be passed wherever a lambda taking that flag is
 * expected. The class neither reads nor changes any of the captured state; it only forwards it, so
 * the rules for that shared state live in discoverySong.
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
import kotlinx.coroutines.sync.Mutex

/**
 * Queue Next/Last for one row.
 */
internal class QueueTrackAction(
    private val track: TalvavelDiscovery.Track,
    private val combinedHome: List<TalvavelDiscovery.Track>,
    private val model: BreakMonsterModel,
    private val knownVideoIds: SnapshotStateMap<String, String>,
    private val pendingStarEpochs: MutableMap<String, Long>,
    private val pendingStarStates: SnapshotStateMap<String, Boolean>,
    private val scope: CoroutineScope,
    private val queueMutex: Mutex,
    private val playlists: BreakPlaylistStore,
    private val context: Context,
    private val queuePlayed: MutableSet<String>,
    private val notice: MutableState<String?>,
    private val searchSong: MutableState<Boolean>,
    private val searchText: MutableState<String>,
    private val searchResults: MutableState<List<TalvavelDiscovery.Track>>,
    private val page: MutableState<String>,
    private val homeOwner: BreakMonsterModel,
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
    private val pendingSyncOwner: MutableIntState
) : (Boolean) -> Unit {
    // The flag goes straight into enqueueNext, with true matching the class doc's Queue Next and
    // false its Queue Last. enqueue is always true here, and that is what separates this call from
    // the otherwise identical tap call in TrackTapAction.
    override fun invoke(next: Boolean) {
        // The arguments are positional, and many neighbours share a type: manualFaderDragging and
        // manualFaderAwaitingRelease are both MutableState<Boolean>, and model and homeOwner are
        // both BreakMonsterModel. A reorder would still compile but would hand the wrong state to
        // discoverySong, so keep this list in its parameter order and in step with the matching
        // call in TrackTapAction. Each call builds a new SongToQueue from the track's fields.
        discoverySong(
            combinedHome, model, knownVideoIds, pendingStarEpochs,
            pendingStarStates, scope, queueMutex, playlists, context,
            queuePlayed, notice, searchSong, searchText, searchResults, page, homeOwner,
            sourcePlayed, playbackIntentEpoch, billboardPrefetchJob,
            billboardNextPending, playlistMergeSources, popup,
            manualFaderDragging, manualFaderAwaitingRelease, crossfader,
            autoMix, crossfadeSeconds, pitchSemitones, selectedFx,
            selectedLoop, fxStatus, autoMixBeforeFx, radioItems, undoRemoval,
            searchRevision, sourceKnown, pendingSourceUri,
            playbackBaseItems, baseCursor, playbackOwner,
            queueSyncPending, pendingSyncOwner,
            SongToQueue(track.title, track.url, track.id),
            enqueue = true, enqueueNext = next
        )
    }
}
