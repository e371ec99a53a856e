/*
 * Binds selectTrack's eighteen context arguments so it can be passed as a (BreakPlaylistEntry) ->
 * Unit callback taking only the entry. Two kinds of data are held: Compose state holders, read
 * through at call time, and the plain lists localCatalog and combinedHome, whose references are
 * captured once, so replacing either list elsewhere does not reach an existing handler.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SelectTrackHandler(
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
    private val rangeAnchorUri: MutableState<String?>
) : (BreakPlaylistEntry) -> Unit {
    override fun invoke(entry: BreakPlaylistEntry) {
        // model and homeOwner are both BreakMonsterModel, and localSearchText, deviceSearchText
        // and homeFileSearchText all share MutableState<String>, so keep this order matching
        // selectTrack's parameters; a swap would still compile.
        selectTrack(
            notice,
            rangeArmed,
            selectedTracks,
            localCatalog,
            playlists,
            model,
            combinedHome,
            searchSong,
            searchResults,
            localSearchOpen,
            localSearchText,
            page,
            currentPlaylist,
            deviceSearchText,
            hiddenRows,
            homeOwner,
            homeFileSearchText,
            rangeAnchorUri,
            entry
        )
    }
}
