/*
 * Adapts addToQueue to a callback that takes one Boolean. It binds a single song to the star maps,
 * the pending-star map, the app coroutine scope, the save mutex, the playlist store, the context,
 * the visited set and the notice state. The song itself is held rather than its fields, so its
 * name and URI are read when the callback runs, not when it is built.
 */
package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal class TalvavelAppQueueAction(
    private val song: BreakItem, private val starredYoutube: SnapshotStateMap<String, String>, private val pendingStars: MutableMap<String, Long>, private val queuedStars: SnapshotStateMap<String, Boolean>, private val appScope: CoroutineScope, private val queueSaveMutex: Mutex, private val playlists: BreakPlaylistStore, private val context: Context, private val visitedQueue: MutableSet<String>, private val notice: MutableState<String?>,
) : (Boolean) -> Unit {
    /**
     * The callback's Boolean is forwarded as wantStar. The name, URI string and YouTube flag all come
     * from the captured song.
     */
    override fun invoke(qCheck: Boolean) {
        addToQueue(starredYoutube, pendingStars, queuedStars, appScope, queueSaveMutex, playlists, context, visitedQueue, notice, song.name, song.file.uri.toString(), youtube = song.isYoutube, wantStar = qCheck)
    }
}
