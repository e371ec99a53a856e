/*
 * Handles a tap on a device track, with two outcomes chosen by the multi-select flag. In
 * multi-select mode the tapped song goes to selectTrack as a "TERA_LOCAL" playlist entry, together
 * with the selection, range, search and page state. Otherwise the device list, minus rows whose
 * URI string is in hiddenRows, goes to playItems with the tapped song's position as the start
 * index. Most constructor properties are only forwarded to one of those two calls. The action
 * reads all of them at call time and stores nothing itself.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/**
 * deviceTracks is the list playback is built from, while localCatalog and combinedHome are only
 * forwarded to selectTrack or playItems.
 */
internal class SongSelectAction(
    private val song: BreakItem,
    private val deviceTracks: List<BreakItem>,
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
    private val pendingSyncOwner: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The flag is read on each tap, so switching selection mode on or off changes what the
        // same action does without rebuilding it.
        if (selectMultiple.value) {
            // The entry is built with the same name, URI string, YouTube flag and "TERA_LOCAL"
            // source kind that SongRemovalAction uses, so both actions describe the song the same
            // way.
            selectTrack(notice, rangeArmed, selectedTracks, localCatalog, playlists, model, combinedHome, searchSong, searchResults, localSearchOpen, localSearchText, page, currentPlaylist, deviceSearchText, hiddenRows, homeOwner, homeFileSearchText, rangeAnchorUri, BreakPlaylistEntry(song.name, song.file.uri.toString(), song.isYoutube, sourceKind = "TERA_LOCAL"))
        } else {
            // Play the device tracks that are not hidden, starting at the tapped song.
            val playable = deviceTracks.filter { it.file.uri.toString() !in hiddenRows.value }
            // The index is taken in the filtered list, not in deviceTracks, so it lines up with
            // the items that playItems receives. For example, with deviceTracks A, B, C where B is
            // hidden and C is tapped, playable is A, C and target is 1. The filter compares URI
            // strings, but this lookup compares Uri objects. If the tapped song is itself hidden,
            // indexOfFirst finds no match and returns -1, and that value is passed on as
            // startIndex.
            val target = playable.indexOfFirst { it.file.uri == song.file.uri }
            // Every argument is named, so the long parameter list can't be silently shifted. items
            // and startIndex are the only values computed here, and everything else is forwarded
            // as-is.
            playItems(
                playlists = playlists,
                combinedHome = combinedHome,
                sourcePlayed = sourcePlayed,
                queuePlayed = queuePlayed,
                model = model,
                notice = notice,
                playbackIntentEpoch = playbackIntentEpoch,
                billboardPrefetchJob = billboardPrefetchJob,
                billboardNextPending = billboardNextPending,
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
                items = playable,
                startIndex = target,
            )
        }
    }
}
