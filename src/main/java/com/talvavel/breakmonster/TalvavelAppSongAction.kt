package com.talvavel.breakmonster

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class TalvavelAppSongAction(
    private val song: BreakItem, private val results: List<BreakItem>, private val selectMultiple: MutableState<Boolean>, private val notice: MutableState<String?>, private val rangeArmed: MutableState<Boolean>, private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>, private val localCatalog: List<BreakItem>, private val playlists: BreakPlaylistStore, private val model: BreakMonsterModel, private val combinedHome: List<TalvavelDiscovery.Track>, private val searchSong: MutableState<Boolean>, private val searchResults: MutableState<List<TalvavelDiscovery.Track>>, private val localSearchOpen: MutableState<Boolean>, private val localSearchText: MutableState<String>, private val page: MutableState<String>, private val currentPlaylist: MutableIntState, private val deviceSearchText: MutableState<String>, private val hiddenRows: MutableState<Set<String>>, private val viewedOwner: BreakMonsterModel, private val homeFileSearchText: MutableState<String>, private val rangeAnchorUri: MutableState<String?>,
    private val visitedSource: MutableSet<String>, private val visitedQueue: MutableSet<String>, private val playSessionId: MutableLongState,
    private val nextPrefetchJob: MutableState<Job?>, private val nextLookInFlight: MutableState<Boolean>,
    private val mergingFrom: MutableState<List<Int>>, private val popup: MutableState<String?>, private val crossfadeHeld: MutableState<Boolean>, private val crossfaderPausedMix: MutableState<Boolean>, private val crossfaderPos: MutableFloatState, private val mixActive: MutableState<Boolean>, private val crossfadeSeconds: MutableIntState, private val pitchSemitones: MutableIntState, private val selectedFx: MutableIntState,
    private val selectedEffect: MutableState<Double?>, private val javaFx: MutableState<String>, private val mixBeforeEffects: MutableState<Boolean?>, private val visibleStations: MutableState<List<RadioStation>>, private val pendingRemoval: MutableState<TeraPendingRemoval?>, private val catalogRevision: MutableIntState,
    private val queueKnown: MutableState<Boolean>, private val insertSource: MutableState<String?>, private val queueBase: MutableState<List<BreakItem>>, private val cursor: MutableIntState, private val queueSource: MutableState<Int>, private val opening: MutableState<Boolean>, private val sourceSync: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // With multi-select off, a tap plays the song; with it on, the tap goes to selectTrack
        // instead.
        if (!selectMultiple.value) {
            // toList copies results, so playback and ownership share one fixed list even if
            // results changes afterwards.
            val explicitRange = results.toList()
            // Matched by URI, not identity. The first match wins for duplicate URIs, and the index
            // is -1 if the song is absent.
            val selectedIndex = explicitRange.indexOfFirst { it.file.uri == song.file.uri }
            playItems(playlists, combinedHome, visitedSource, visitedQueue, model, notice, playSessionId, nextPrefetchJob, nextLookInFlight, mergingFrom, popup, crossfadeHeld, crossfaderPausedMix, crossfaderPos, mixActive, crossfadeSeconds, pitchSemitones, selectedFx, selectedEffect, javaFx, mixBeforeEffects, page, visibleStations, viewedOwner, searchResults, pendingRemoval, catalogRevision, queueKnown, insertSource, queueBase, cursor, queueSource, opening, sourceSync, explicitRange, selectedIndex)
            // The local search panel closes only on the play path. The return keeps a play tap
            // from also selecting the song.
            localSearchOpen.value = false
            return
        }
        // Selected songs are tagged with owner TERA_LOCAL, the same owner the quick-add and
        // list-search actions use.
        selectTrack(notice, rangeArmed, selectedTracks, localCatalog, playlists, model, combinedHome, searchSong, searchResults, localSearchOpen, localSearchText, page, currentPlaylist, deviceSearchText, hiddenRows, viewedOwner, homeFileSearchText, rangeAnchorUri, BreakPlaylistEntry(song.name, song.file.uri.toString(), song.isYoutube, sourceKind = "TERA_LOCAL"))
    }
}
