/*
 * Renders one Billboard chart hit as a song row. invoke reads the entry at the given index, finds
 * its video id in the resolved-track map or in BillboardHiddenCatalog's cache, and builds two
 * handlers, a play action and a star callback. Both handlers are given the same shared screen
 * states, mutex and stores, so whatever either one changes is seen by the other and by the rest of
 * the screen. Most constructor fields are not read here and are only passed on to those handlers.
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
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

// Row content for one Billboard search entry, shown after the regular search results.
internal class BillboardSongItemContent(
    private val items: List<BillboardHiddenCatalog.SearchEntry>,
    private val billboardResolved: SnapshotStateMap<String, TalvavelDiscovery.Track>,
    private val context: Context,
    private val results: List<TalvavelDiscovery.Track?>,
    private val audibleVideoId: String?,
    private val knownVideoIds: SnapshotStateMap<String, String>,
    private val pendingStarStates: SnapshotStateMap<String, Boolean>,
    private val queueMembership: State<Pair<HashSet<String>, HashSet<String>>>,
    private val localSearchOpen: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val billboardYear: MutableIntState,
    private val billboardTracks: MutableState<List<BillboardHiddenCatalog.ChartTrack>>,
    private val playbackIntentEpoch: MutableLongState,
    private val billboardPrefetchJob: MutableState<Job?>,
    private val billboardNextPending: MutableState<Boolean>,
    private val billboardResolving: MutableState<String?>,
    private val model: BreakMonsterModel,
    private val notice: MutableState<String?>,
    private val pendingStarEpochs: MutableMap<String, Long>,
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
) {
    // Called as a function with the row's item scope and a position that must lie within items, or
    // the lookup throws. Because billboardResolved is a snapshot map, reading it here makes the
    // row recompose once this song's id is resolved.
    @Composable operator fun invoke(scope2: LazyItemScope, index: Int) {
            val entry = items[index]
            val track = entry.track
            // Keys the resolved map by year and track, so a song on two yearly charts is resolved
            // and stored separately: year 1985 with track key k gives "1985:k".
            val resolvedKey = "${entry.year}:${track.key}"
            // A null id means neither source knows the video yet, and the row then shows as
            // neither queued nor playing.
            val id = billboardResolved[resolvedKey]?.id
                ?: BillboardHiddenCatalog.cachedVideoId(context, entry.year, track)
            // For example, label X at rank 3 in 1985 gives "X  ·  BILLBOARD 1985 #3".
            val card = "${track.label}  ·  BILLBOARD ${entry.year} #${track.rank}"
            // Unlike the star callback, the play action also receives localSearchOpen. Both
            // handler objects are created anew each time the row recomposes.
            val play = ResolveBillboardFromSearchAction(
                track, entry.year, localSearchOpen, context, scope,
                billboardYear, billboardTracks,
                playbackIntentEpoch, billboardPrefetchJob, billboardNextPending,
                billboardResolving, model,
                knownVideoIds, billboardResolved, notice, pendingStarEpochs, pendingStarStates,
                queueMutex, playlists, queuePlayed, combinedHome, sourcePlayed,
                playlistMergeSources, popup,
                manualFaderDragging, manualFaderAwaitingRelease, crossfader,
                autoMix, crossfadeSeconds, pitchSemitones, selectedFx,
                selectedLoop, fxStatus, autoMixBeforeFx,
                page, radioItems, homeOwner, searchResults, undoRemoval,
                searchRevision,
                sourceKnown, pendingSourceUri, playbackBaseItems, baseCursor, playbackOwner,
                queueSyncPending, pendingSyncOwner,
            )
            // Handler for the star button, given the same shared state as the play action.
            val queue = ResolveBillboardSongCallback(
                track, entry.year, context, scope,
                billboardYear, billboardTracks,
                playbackIntentEpoch, billboardPrefetchJob, billboardNextPending,
                billboardResolving, model,
                knownVideoIds, billboardResolved, notice, pendingStarEpochs, pendingStarStates,
                queueMutex, playlists, queuePlayed, combinedHome, sourcePlayed,
                playlistMergeSources, popup,
                manualFaderDragging, manualFaderAwaitingRelease, crossfader,
                autoMix, crossfadeSeconds, pitchSemitones, selectedFx,
                selectedLoop, fxStatus, autoMixBeforeFx,
                page, radioItems, homeOwner, searchResults, undoRemoval,
                searchRevision,
                sourceKnown, pendingSourceUri, playbackBaseItems, baseCursor, playbackOwner,
                queueSyncPending, pendingSyncOwner,
            )
            // Numbering continues after the regular results: with 10 results, index 0 shows as 11.
            // The id != null check keeps a null audibleVideoId from marking an unresolved row as
            // playing.
            TalvavelSongRow(
                title = card,
                onClick = play,
                leading = "♫",
                number = results.size + index + 1,
                queued = if (id != null) queued(knownVideoIds, pendingStarStates, queueMembership, null, id) else false,
                onStar = queue,
                playing = id != null && id == audibleVideoId,
            )
        }
}
