/*
 * Turns a press on a Billboard chart track into a call to resolveBillboardSong, through two () ->
 * Unit actions. Each captures the track plus the large set of shared state that
 * resolveBillboardSong takes: the context and coroutine scope, Compose state holders and snapshot
 * maps, plain sets and maps, a mutex and the playlist store. One action forwards everything
 * positionally with track last. The other first closes the local search, then forwards by name and
 * adds the chart year. Both only delegate, so all resolving behaviour lives in
 * resolveBillboardSong.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableState
import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/** Calls [resolveBillboardSong] for [track] with the captured state, leaving the trailing parameters at their defaults. */
class ResolveBillboardSongAction(
    private val track: BillboardHiddenCatalog.ChartTrack,
    private val context: android.content.Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val billboardYear: androidx.compose.runtime.MutableIntState,
    private val billboardTracks: MutableState<List<BillboardHiddenCatalog.ChartTrack>>,
    private val playbackIntentEpoch: androidx.compose.runtime.MutableLongState,
    private val billboardPrefetchJob: MutableState<kotlinx.coroutines.Job?>,
    private val billboardNextPending: MutableState<Boolean>,
    private val billboardResolving: MutableState<String?>,
    private val model: com.talvavel.breakmonster.BreakMonsterModel,
    private val knownVideoIds: SnapshotStateMap<String, String>,
    private val billboardResolved: androidx.compose.runtime.snapshots.SnapshotStateMap<String, com.talvavel.breakmonster.TalvavelDiscovery.Track>,
    private val notice: MutableState<String?>,
    private val pendingStarEpochs: MutableMap<String, Long>,
    private val pendingStarStates: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
    private val queueMutex: kotlinx.coroutines.sync.Mutex,
    private val playlists: BreakPlaylistStore,
    private val queuePlayed: MutableSet<String>,
    private val combinedHome: List<com.talvavel.breakmonster.TalvavelDiscovery.Track>,
    private val sourcePlayed: MutableSet<String>,
    private val playlistMergeSources: MutableState<List<Int>>,
    private val popup: MutableState<String?>,
    private val manualFaderDragging: MutableState<Boolean>,
    private val manualFaderAwaitingRelease: MutableState<Boolean>,
    private val crossfader: androidx.compose.runtime.MutableFloatState,
    private val autoMix: MutableState<Boolean>,
    private val crossfadeSeconds: androidx.compose.runtime.MutableIntState,
    private val pitchSemitones: androidx.compose.runtime.MutableIntState,
    private val selectedFx: androidx.compose.runtime.MutableIntState,
    private val selectedLoop: MutableState<Double?>,
    private val fxStatus: MutableState<String>,
    private val autoMixBeforeFx: MutableState<Boolean?>,
    private val page: MutableState<String>,
    private val radioItems: MutableState<List<RadioStation>>,
    private val homeOwner: com.talvavel.breakmonster.BreakMonsterModel,
    private val searchResults: MutableState<List<TalvavelDiscovery.Track>>,
    private val undoRemoval: MutableState<TeraPendingRemoval?>,
    private val searchRevision: androidx.compose.runtime.MutableIntState,
    private val sourceKnown: MutableState<Boolean>,
    private val pendingSourceUri: MutableState<String?>,
    private val playbackBaseItems: MutableState<List<BreakItem>>,
    private val baseCursor: androidx.compose.runtime.MutableIntState,
    private val playbackOwner: MutableState<Int>,
    private val queueSyncPending: MutableState<Boolean>,
    private val pendingSyncOwner: androidx.compose.runtime.MutableIntState
) : () -> Unit {
    // The holders are passed as objects, so values written to them after construction reach the
    // callee. combinedHome, by contrast, is a plain List reference fixed when the action was
    // built. pendingStarEpochs, queuePlayed and sourcePlayed are ordinary mutable collections
    // whose changes Compose does not observe, unlike the SnapshotStateMap fields.
    override fun invoke() {
        // With 45 positional arguments, the order must follow resolveBillboardSong's signature
        // exactly. track is the last one passed, so any parameter after it, including year, takes
        // its default. Same-typed neighbours are easy to swap without a compile error: model and
        // homeOwner are both BreakMonsterModel, and crossfadeSeconds, pitchSemitones and
        // selectedFx are all MutableIntState. notice is MutableState<String?> here, and
        // MutableState is invariant in its type, so the MutableState<String> notice holder taken
        // by the move and selection callbacks cannot be passed in its place.
        resolveBillboardSong(
            context, scope, billboardYear,
            billboardTracks, playbackIntentEpoch, billboardPrefetchJob,
            billboardNextPending, billboardResolving, model, knownVideoIds,
            billboardResolved, notice, pendingStarEpochs, pendingStarStates, queueMutex, playlists,
            queuePlayed, combinedHome, sourcePlayed, playlistMergeSources, popup,
            manualFaderDragging, manualFaderAwaitingRelease, crossfader,
            autoMix, crossfadeSeconds, pitchSemitones, selectedFx,
            selectedLoop, fxStatus, autoMixBeforeFx, page,
            radioItems, homeOwner, searchResults, undoRemoval,
            searchRevision, sourceKnown, pendingSourceUri,
            playbackBaseItems, baseCursor, playbackOwner, queueSyncPending,
            pendingSyncOwner, track
        )
    }
}

/**
 * Closes the local search and resolves the pressed Billboard chart track,
 * leaving autoQueue at its default.
 */
internal class ResolveBillboardFromSearchAction(
    private val track: BillboardHiddenCatalog.ChartTrack,
    private val year: Int,
    private val localSearchOpen: MutableState<Boolean>,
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
) : () -> Unit {
    // year is an Int copied at construction, while billboardYear is a live holder. If the action
    // is built with year Y and billboardYear later changes, the two disagree, and this call still
    // passes Y.
    override fun invoke() {
        // Search is closed first and synchronously, before resolveBillboardSong is entered. The
        // close therefore happens even if that call throws, and anything resolveBillboardSong
        // changes runs with the search already shut.
        setLocalSearchOpen(localSearchOpen, false)
        // Named arguments leave the order free and let the compiler check each name against
        // resolveBillboardSong's parameters, so model and homeOwner cannot be crossed silently as
        // they could be in the positional call. Passing year is what separates this path from the
        // plain action, which leaves year at its default. queueMutex only serializes with code
        // that locks this same instance, so a fresh Mutex() passed here would exclude nothing
        // else.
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
            year = year,
        )
    }
}
