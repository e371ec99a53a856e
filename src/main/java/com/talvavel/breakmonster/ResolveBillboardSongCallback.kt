/*
 * Binds one chart track and its year to everything needed to resolve and play it. That includes
 * Compose state holders, a coroutine scope, a mutex, the playlist store, the model and shared
 * collections, all kept in a reusable callback. The callback does nothing itself. It only relays
 * to resolveBillboardSong, which receives the same holder objects as the caller, so values written
 * through them on either side are seen by both. Any coroutine launch, job tracking or locking with
 * queueMutex is left to resolveBillboardSong. The instance adds no guard of its own against
 * overlapping or repeated calls.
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
 * Single-argument form of the Billboard resolve; each call supplies the autoQueue choice. Unlike
 * ResolveBillboardFromSearchAction, it leaves the local search open state untouched. pendingStarEpochs,
 * queuePlayed, combinedHome and sourcePlayed are the references captured at construction, not
 * state holders. If the caller replaces them, this callback keeps the old ones until rebuilt.
 */
internal class ResolveBillboardSongCallback(
    private val track: BillboardHiddenCatalog.ChartTrack,
    private val year: Int,
    private val context: Context,
    private val scope: CoroutineScope,
    private val billboardYear: MutableIntState,
    private val billboardTracks: MutableState<List<BillboardHiddenCatalog.ChartTrack>>,
    private val playbackIntentEpoch: MutableLongState,
    private val billboardPrefetchJob: MutableState<Job?>,
    private val billboardNextPending: MutableState<Boolean>,
    private val billboardResolving: MutableState<String?>,
    private val model: BreakMonsterModel,
    private val knownVideoIds: SnapshotStateMap<String, String>,
    private val billboardResolved: SnapshotStateMap<String, TalvavelDiscovery.Track>,
    private val notice: MutableState<String?>,
    private val pendingStarEpochs: MutableMap<String, Long>,
    private val pendingStarStates: SnapshotStateMap<String, Boolean>,
    private val queueMutex: Mutex,
    private val playlists: BreakPlaylistStore,
    private val queuePlayed: MutableSet<String>,
    private val combinedHome: List<TalvavelDiscovery.Track>,
    private val sourcePlayed: MutableSet<String>,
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
    private val page: MutableState<String>,
    private val radioItems: MutableState<List<RadioStation>>,
    private val homeOwner: BreakMonsterModel,
    private val searchResults: MutableState<List<TalvavelDiscovery.Track>>,
    private val undoRemoval: MutableState<TeraPendingRemoval?>,
    private val searchRevision: MutableIntState,
    private val sourceKnown: MutableState<Boolean>,
    private val pendingSourceUri: MutableState<String?>,
    private val playbackBaseItems: MutableState<List<BreakItem>>,
    private val baseCursor: MutableIntState,
    private val playbackOwner: MutableState<Int>,
    private val queueSyncPending: MutableState<Boolean>,
    private val pendingSyncOwner: MutableIntState,
) : (Boolean) -> Unit {
    // The Boolean arrives as enabled and goes out as autoQueue. Callers see only its position in
    // the function type. Nothing is checked or remembered between calls. Invoking twice calls
    // resolveBillboardSong twice with the same track, year and objects, and the only difference
    // can be the flag. Any handling of repeats or of a resolve already running depends on the
    // state resolveBillboardSong reads.
    override fun invoke(enabled: Boolean) {
        // Every argument is named, so the call stays correct even though many parameters share a
        // type. Examples are the several MutableIntState holders and the MutableState<Boolean>
        // flags. Because the arguments are named, track, autoQueue and year can sit at the end
        // here. model and homeOwner are both BreakMonsterModel and are passed separately, so the
        // caller may supply one instance for both or two different ones.
        resolveBillboardSong(
            context = context,
            scope = scope,
            billboardYear = billboardYear,
            billboardTracks = billboardTracks,
            playbackIntentEpoch = playbackIntentEpoch,
            billboardPrefetchJob = billboardPrefetchJob,
            billboardNextPending = billboardNextPending,
            billboardResolving = billboardResolving,
            model = model,
            knownVideoIds = knownVideoIds,
            billboardResolved = billboardResolved,
            notice = notice,
            pendingStarEpochs = pendingStarEpochs,
            pendingStarStates = pendingStarStates,
            queueMutex = queueMutex,
            playlists = playlists,
            queuePlayed = queuePlayed,
            combinedHome = combinedHome,
            sourcePlayed = sourcePlayed,
            playlistMergeSources = playlistMergeSources,
            popup = popup,
            manualFaderDragging = manualFaderDragging,
            manualFaderAwaitingRelease = manualFaderAwaitingRelease,
            crossfader = crossfader,
            autoMix = autoMix,
            crossfadeSeconds = crossfadeSeconds,
            pitchSemitones = pitchSemitones,
            selectedFx = selectedFx,
            selectedLoop = selectedLoop,
            fxStatus = fxStatus,
            autoMixBeforeFx = autoMixBeforeFx,
            page = page,
            radioItems = radioItems,
            homeOwner = homeOwner,
            searchResults = searchResults,
            undoRemoval = undoRemoval,
            searchRevision = searchRevision,
            sourceKnown = sourceKnown,
            pendingSourceUri = pendingSourceUri,
            playbackBaseItems = playbackBaseItems,
            baseCursor = baseCursor,
            playbackOwner = playbackOwner,
            queueSyncPending = queueSyncPending,
            pendingSyncOwner = pendingSyncOwner,
            track = track,
            autoQueue = enabled,
            year = year,
        )
    }
}
