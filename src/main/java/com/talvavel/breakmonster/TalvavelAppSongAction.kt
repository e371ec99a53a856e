/*
 * Handles a tap on a song row in one of two modes, chosen by selectMultiple. Outside multi-select,
 * it plays the whole shown list starting at the tapped row, then closes local search. For this it
 * passes playItems the playback, crossfader, effects, radio and queue-sync state that playItems
 * works on. In multi-select, it instead hands the row to selectTrack as a TERA_LOCAL entry,
 * together with the search, page and range state. The long constructor only carries this state
 * through, and the class adds no state beyond these references.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class TalvavelAppSongAction(
    private val row: BreakItem, private val items: List<BreakItem>, private val selectMultiple: MutableState<Boolean>, private val notice: MutableState<String?>, private val rangeArmed: MutableState<Boolean>, private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>, private val localCatalog: List<BreakItem>, private val playlists: BreakPlaylistStore, private val model: BreakMonsterModel, private val combinedHome: List<TalvavelDiscovery.Track>, private val searchSong: MutableState<Boolean>, private val searchResults: MutableState<List<TalvavelDiscovery.Track>>, private val localSearchOpen: MutableState<Boolean>, private val localSearchText: MutableState<String>, private val page: MutableState<String>, private val currentPlaylist: MutableIntState, private val deviceSearchText: MutableState<String>, private val hiddenRows: MutableState<Set<String>>, private val homeOwner: BreakMonsterModel, private val homeFileSearchText: MutableState<String>, private val rangeAnchorUri: MutableState<String?>,
    private val sourcePlayed: MutableSet<String>, private val queuePlayed: MutableSet<String>, private val playbackIntentEpoch: MutableLongState,
    private val billboardPrefetchJob: MutableState<Job?>, private val billboardNextPending: MutableState<Boolean>,
    private val playlistMergeSources: MutableState<List<Int>>, private val popup: MutableState<String?>, private val manualFaderDragging: MutableState<Boolean>, private val manualFaderAwaitingRelease: MutableState<Boolean>, private val crossfader: MutableFloatState, private val autoMix: MutableState<Boolean>, private val crossfadeSeconds: MutableIntState, private val pitchSemitones: MutableIntState, private val selectedFx: MutableIntState,
    private val selectedLoop: MutableState<Double?>, private val fxStatus: MutableState<String>, private val autoMixBeforeFx: MutableState<Boolean?>, private val radioItems: MutableState<List<RadioStation>>, private val undoRemoval: MutableState<TeraPendingRemoval?>, private val searchRevision: MutableIntState,
    private val sourceKnown: MutableState<Boolean>, private val pendingSourceUri: MutableState<String?>, private val playbackBaseItems: MutableState<List<BreakItem>>, private val baseCursor: MutableIntState, private val playbackOwner: MutableState<Int>, private val queueSyncPending: MutableState<Boolean>, private val pendingSyncOwner: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        if (!selectMultiple.value) {
            // A separate copy of the list is taken, so the range handed to playback stays fixed
            // even if items is a mutable list that changes later.
            val explicitRange = items.toList()
            // Rows are matched by URI, not by object identity. If no row matches, indexOfFirst
            // returns -1, and if several rows share a URI the first one wins. For example, tapping
            // the third of five rows gives index 2.
            val selectedIndex = explicitRange.indexOfFirst { it.file.uri == row.file.uri }
            playItems(playlists, combinedHome, sourcePlayed, queuePlayed, model, notice, playbackIntentEpoch, billboardPrefetchJob, billboardNextPending, playlistMergeSources, popup, manualFaderDragging, manualFaderAwaitingRelease, crossfader, autoMix, crossfadeSeconds, pitchSemitones, selectedFx, selectedLoop, fxStatus, autoMixBeforeFx, page, radioItems, homeOwner, searchResults, undoRemoval, searchRevision, sourceKnown, pendingSourceUri, playbackBaseItems, baseCursor, playbackOwner, queueSyncPending, pendingSyncOwner, explicitRange, selectedIndex)
            // Local search closes only on this branch, after playback has started. The return
            // stops the same tap from also selecting the row.
            localSearchOpen.value = false
            return
        }
        // A tap in multi-select never starts playback. The entry is built from the row's name, URI
        // string and YouTube flag.
        selectTrack(notice, rangeArmed, selectedTracks, localCatalog, playlists, model, combinedHome, searchSong, searchResults, localSearchOpen, localSearchText, page, currentPlaylist, deviceSearchText, hiddenRows, homeOwner, homeFileSearchText, rangeAnchorUri, BreakPlaylistEntry(row.name, row.file.uri.toString(), row.isYoutube, sourceKind = "TERA_LOCAL"))
    }
}
