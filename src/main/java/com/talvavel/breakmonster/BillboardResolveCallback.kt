/*
 * Bundles one Billboard chart track with the Compose state holders, the queue mutex, the playlist
 * store and the home track list into an object that implements (Boolean) -> Unit, so it can be
 * passed wherever such a callback is expected. Construction stores references and does no work.
 * Each call forwards every captured dependency, then the track and the Boolean, to
 * resolveBillboardSong. The state holders are shared references, so that function reads and
 * changes their values as they stand at call time. combinedHome, by contrast, stays the list
 * passed in when the callback was built, even if the caller later switches to another list.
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

// Resolves a Billboard chart track with the captured app state when invoked.
internal class BillboardResolveCallback(
    private val track: BillboardHiddenCatalog.ChartTrack,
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
    // The Boolean is not inspected here; it reaches resolveBillboardSong unchanged as the last
    // argument, and any effect of calling this comes from that function.
    override fun invoke(value: Boolean) {
        // Arguments are positional and must follow resolveBillboardSong's parameter order exactly.
        // Many neighbours share a type, such as the several MutableState<Boolean> flags, the
        // MutableIntState counters, and model and homeOwner, which are both BreakMonsterModel. A
        // swapped pair would still compile but would quietly hand one piece of state the role of
        // another. The track and the invocation value come after all the state holders.
        resolveBillboardSong(
            context,
            scope,
            billboardYear,
            billboardTracks,
            playbackIntentEpoch,
            billboardPrefetchJob,
            billboardNextPending,
            billboardResolving,
            model,
            knownVideoIds,
            billboardResolved,
            notice,
            pendingStarEpochs,
            pendingStarStates,
            queueMutex,
            playlists,
            queuePlayed,
            combinedHome,
            sourcePlayed,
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
            track,
            value,
        )
    }
}
