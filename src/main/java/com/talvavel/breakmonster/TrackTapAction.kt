/*
 * Handles a tap on one track row by choosing between two shared routines. While multi-select is
 * on, the row's playlist entry goes to selectTrack; otherwise the row's discovery track, wrapped
 * as a SongToQueue, goes to discoverySong for playback. The class implements () -> Unit, so an
 * instance can serve directly as a click callback. It holds two state sets: a selection set
 * forwarded to selectTrack, and the same playback set that QueueTrackAction forwards. Only the
 * branch taken at tap time uses its set.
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
 * Main row tap. In select mode the entry is selected, otherwise the track is played.
 */
internal class TrackTapAction(
    private val entry: BreakPlaylistEntry,
    private val track: TalvavelDiscovery.Track,
    private val selectMultiple: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val rangeArmed: MutableState<Boolean>,
    private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    private val localCatalog: List<BreakItem>,
    private val playlists: BreakPlaylistStore,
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
    private val knownVideoIds: SnapshotStateMap<String, String>,
    private val pendingStarEpochs: MutableMap<String, Long>,
    private val pendingStarStates: SnapshotStateMap<String, Boolean>,
    private val scope: CoroutineScope,
    private val queueMutex: Mutex,
    private val context: Context,
    private val queuePlayed: MutableSet<String>,
    private val searchText: MutableState<String>,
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
) : () -> Unit {
    // The method has no logic beyond the branch; all effects of a tap come from selectTrack or
    // discoverySong.
    override fun invoke() {
        // selectMultiple is read when the tap happens, not when the action is built. An instance
        // created before the mode toggles therefore still follows the current mode on each tap.
        if (selectMultiple.value) {
            // Selection works on entry, the playlist record, not on track, and entry comes last
            // after the selection, search, page and filter states. Several of those share the
            // types MutableState<String> or MutableState<Boolean>, so the order must match
            // selectTrack's parameters exactly.
            selectTrack(
                notice, rangeArmed, selectedTracks, localCatalog, playlists, model,
                combinedHome, searchSong, searchResults, localSearchOpen, localSearchText,
                page, currentPlaylist, deviceSearchText, hiddenRows, homeOwner,
                homeFileSearchText, rangeAnchorUri, entry
            )
        } else {
            // The argument list is the same as QueueTrackAction's up to the SongToQueue, but
            // enqueue and enqueueNext are left out, so discoverySong's own defaults for them
            // apply. That omission is the only difference between this call and the queue actions'
            // call.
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
                SongToQueue(track.title, track.url, track.id)
            )
        }
    }
}
