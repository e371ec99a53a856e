/*
 * Binds one playlist entry and its index to shared selection, search and playback state, yielding
 * a no-argument action for that row. On each invoke the current selectMultiple value picks the
 * branch: in multi-select mode the entry goes to selectTrack, otherwise playStoredPlaylist
 * receives the queue index and this row's index. Both callees get the same state holders the
 * caller owns, so any changes they make are seen by the caller.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/**
 * State holders are kept by reference, so each invoke reads their values at that moment rather
 * than at construction; the plain list parameters such as localCatalog and combinedHome keep
 * whatever list object was passed in.
 */
internal class PlayOrSelectTrackAction(
    private val entry: BreakPlaylistEntry,

    private val playlists: BreakPlaylistStore,

    private val index: Int,

    private val selectMultiple: MutableState<Boolean>,

    private val notice: MutableState<String?>,

    private val rangeArmed: MutableState<Boolean>,

    private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,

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

    private val queuePlayed: MutableSet<String>,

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
    override fun invoke() {
        // Read at invoke time, so turning selectMultiple on or off after the action is built
        // changes what a later invoke does.
        if (selectMultiple.value) {
            // Only this branch hands on entry itself, together with the selection, range-anchor
            // and search state.
            selectTrack(notice, rangeArmed, selectedTracks, localCatalog, playlists, model, combinedHome, searchSong, searchResults, localSearchOpen, localSearchText, page, currentPlaylist, deviceSearchText, hiddenRows, homeOwner, homeFileSearchText, rangeAnchorUri, entry)
        } else {
            // playlists.queueIndex is read on every invoke, not captured, so the call gets the
            // queue index current at that moment; this branch passes index but not entry.
            playStoredPlaylist(playlists, notice, combinedHome, sourcePlayed, queuePlayed, model, playbackIntentEpoch, billboardPrefetchJob, billboardNextPending, playlistMergeSources, popup, manualFaderDragging, manualFaderAwaitingRelease, crossfader, autoMix, crossfadeSeconds, pitchSemitones, selectedFx, selectedLoop, fxStatus, autoMixBeforeFx, page, radioItems, homeOwner, searchResults, undoRemoval, searchRevision, sourceKnown, pendingSourceUri, playbackBaseItems, baseCursor, playbackOwner, queueSyncPending, pendingSyncOwner, playlists.queueIndex, index)
        }
    }
}
