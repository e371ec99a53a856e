/*
 * Turns one song into a playlist entry and hands it to the single-song transfer routine, taking
 * the target index as the call argument.
 */
package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SingleSongTransfer(
    private val song: BreakItem,
    private val playlists: BreakPlaylistStore,
    private val scope: CoroutineScope,
    private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    private val selectMultiple: MutableState<Boolean>,
    private val playlistName: MutableState<String>,
    private val playlistNameDialog: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val context: Context,
) : (Int) -> Unit {
    /**
     * A new entry is built on every call from the song's name, file URI string and isYoutube flag,
     * tagged with source kind TERA_LOCAL. sourceIndex is always -12, and the Int passed in becomes
     * targetIndex.
     */
    override fun invoke(variantButton: Int) {
        transferSingleToPlaylist(
            playlists = playlists,
            scope = scope,
            selectedTracks = selectedTracks,
            selectMultiple = selectMultiple,
            playlistName = playlistName,
            playlistNameDialog = playlistNameDialog,
            notice = notice,
            context = context,
            entry = BreakPlaylistEntry(song.name, song.file.uri.toString(), song.isYoutube, sourceKind = "TERA_LOCAL"),
            sourceIndex = -12,
            targetIndex = variantButton,
        )
    }
}
