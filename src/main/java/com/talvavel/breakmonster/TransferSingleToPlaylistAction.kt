package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class TransferSingleToPlaylistAction(
    private val song: TalvavelDiscovery.Track,
    private val playlists: BreakPlaylistStore,
    private val scope: CoroutineScope,
    private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    private val selectMultiple: MutableState<Boolean>,
    private val playlistName: MutableState<String>,
    private val playlistNameDialog: MutableState<String>,
    private val notice: MutableState<String>,
    private val context: Context
) : (Int) -> Unit {
    override fun invoke(slot: Int) {
        // Builds a new entry from the captured track on each call, tagged with the home-discovery
        // source and the track id as sourceId, so the chosen slot receives that single track.
        transferSingleToPlaylist(playlists, scope, selectedTracks, selectMultiple, playlistName, playlistNameDialog, notice, context, BreakPlaylistEntry(song.title, song.url, true, sourceKind = "TERA_HOME_DISCOVERY", videoId = song.id), -10, slot)
    }
}

/**
 * The target index li arrives with each call, while the entry and state handles are fixed when the
 * object is built.
 */
internal class TransferEntryToPlaylistAction(
    private val entry: BreakPlaylistEntry,

    private val playlists: BreakPlaylistStore,

    private val scope: CoroutineScope,

    private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,

    private val selectMultiple: MutableState<Boolean>,

    private val playlistName: MutableState<String>,

    private val playlistNameDialog: MutableState<String?>,

    private val notice: MutableState<String>,

    private val context: Context
) : (Int) -> Unit {
    /**
     * queueIndex is read on each call rather than stored, so later queue changes are seen.
     */
    override fun invoke(li: Int) = transferSingleToPlaylist(playlists, scope, selectedTracks, selectMultiple, playlistName, playlistNameDialog, notice, context, entry, playlists.queueIndex, li)
}
