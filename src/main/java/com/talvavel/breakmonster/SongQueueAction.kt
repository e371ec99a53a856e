/*
 * Adds one song to the play queue when called with a Boolean by handing the song's name, URI
 * string and YouTube flag to addToQueue. The known-ID map, pending star maps, coroutine scope,
 * mutex, playlist store, context, played set and notice state are passed through untouched, and
 * the class keeps no state of its own.
 */
package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal class SongQueueAction(
    private val song: BreakItem,
    private val knownVideoIds: SnapshotStateMap<String, String>,
    private val pendingStarEpochs: MutableMap<String, Long>,
    private val pendingStarStates: SnapshotStateMap<String, Boolean>,
    private val scope: CoroutineScope,
    private val queueMutex: Mutex,
    private val playlists: BreakPlaylistStore,
    private val context: Context,
    private val queuePlayed: MutableSet<String>,
    private val notice: MutableState<String?>,
) : (Boolean) -> Unit {
    /**
     * The caller's fromPlaylist flag becomes wantStar. The URI is passed as a string.
     */
    override fun invoke(fromPlaylist: Boolean) {
        // The song's fields are read on every call, so each invocation forwards the song's current
        // values.
        addToQueue(knownVideoIds, pendingStarEpochs, pendingStarStates, scope, queueMutex, playlists, context, queuePlayed, notice, song.name, song.file.uri.toString(), song.isYoutube, wantStar = fromPlaylist)
    }
}
