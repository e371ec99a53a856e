package com.talvavel.breakmonster

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BreakPlaylistStore(private val context: Context) {

    private val prefs: SharedPreferences
    private val lists: SnapshotStateList<MutableList<BreakPlaylistEntry>>

    companion object {
        @Volatile
        private var sharedStore: BreakPlaylistStore? = null

        // Lazily creates the single store bound to the application context.
        fun shared(context: Context): BreakPlaylistStore =
            sharedStore ?: synchronized(this) {
                sharedStore ?: BreakPlaylistStore(context.applicationContext).also { sharedStore = it }
            }
    }

    // Invoked with the playlist index whenever that playlist's list changes.
    var onPlaylistChanged: ((Int) -> Unit)? = null

    suspend fun setStarQueueEntry(
        entry: BreakPlaylistEntry,
        shouldAdd: Boolean,
        currentTrackUri: String?,
        sessionActive: Boolean
    ): Boolean {
        val index = getQueueIndex()
        if (!isAvailable(index)) return false
        val current = lists[index]
        // Entries match by URI, or by videoId when the given entry has one.
        val contained = current.any { it.uri == entry.uri || (entry.videoId != null && it.videoId == entry.videoId) }
        // Already in the requested state: report success without writing.
        if (contained == shouldAdd) return true
        val updated = current.toMutableList()
        if (shouldAdd) {
            updated.add(entry)
            // The entry is appended first so the policy sees it in the URI list. It is moved only
            // when the index is in range and not already the last slot.
            val insertionIndex = TeraQueuePolicy.starInsertionIndex(updated.map { it.uri }, currentTrackUri, sessionActive, entry.uri)
            if (insertionIndex in 0 until updated.size && insertionIndex != updated.lastIndex) {
                val addedEntry = updated.removeAt(updated.lastIndex)
                updated.add(insertionIndex, addedEntry)
            }
        } else {
            val target = updated.filterNot { it.uri == entry.uri || (entry.videoId != null && it.videoId == entry.videoId) }
            updated.clear()
            updated.addAll(target)
        }
        // Storage is written before the in-memory list changes, so the list never shows an entry
        // that failed to save. A thrown exception counts as a failed save.
        val saved = withContext(Dispatchers.IO) {
            runCatching { prefs.edit().putString("p$index", encodeEntries(updated)).commit() }.getOrDefault(false)
        }
        if (!saved) return false
        current.clear()
        current.addAll(updated)
        onPlaylistChanged?.invoke(index)
        if (shouldAdd) onPlaylistEntryAdded?.invoke(index)
        return true
    }
    // Invoked with the playlist index when entries are added to that playlist.
    var onPlaylistEntryAdded: ((Int) -> Unit)? = null

    suspend fun addEntries(index: Int, entries: List<BreakPlaylistEntry>): Boolean {
        if (!isAvailable(index)) return false
        if (entries.isEmpty()) return true
        val queueSourceIds = if (index == getQueueIndex()) {
            lists[index].mapTo(HashSet()) { sourceIdentity(it.uri, it.youtube) }
        } else {
            lists[index].mapTo(HashSet()) { it.uri }
        }
        // The set keeps growing while filtering, so duplicates within `entries` are dropped too.
        // The queue compares source identity, while other playlists compare raw URIs.
        val uniqueEntries = entries.filter { queueSourceIds.add(if (index == getQueueIndex()) sourceIdentity(it.uri, it.youtube) else it.uri) }
        if (uniqueEntries.isEmpty()) return true
        val updated = lists[index].toList() + uniqueEntries
        val saved = withContext(Dispatchers.IO) {
            runCatching { prefs.edit().putString("p$index", encodeEntries(updated)).commit() }.getOrDefault(false)
        }
        if (!saved) return false
        lists[index].addAll(uniqueEntries)
        onPlaylistChanged?.invoke(index)
        onPlaylistEntryAdded?.invoke(index)
        return true
    }

    fun isInQueue(uri: String): Boolean {
        // The URI is always treated as YouTube when the identity is built.
        val identity = sourceIdentity(uri, youtube = true)
        // A queue index outside the lists yields an empty list, so the result is false.
        return lists.getOrElse(getQueueIndex()) { emptyList<BreakPlaylistEntry>() }.any { sourceIdentity(it.uri, it.youtube) == identity }
    }

    // Returns true only when the entry was added to the queue.
    fun toggleQueueEntry(entry: BreakPlaylistEntry): Boolean {
        val index = getQueueIndex()
        val queue = lists.getOrNull(index) ?: return false
        val identity = sourceIdentity(entry.uri, entry.youtube)
        val existingIndex = queue.indexOfFirst { sourceIdentity(it.uri, it.youtube) == identity }
        val updated = queue.toMutableList()
        if (existingIndex >= 0) {
            updated.removeAt(existingIndex)
            val saved = runCatching { prefs.edit().putString("p$index", encodeEntries(updated)).commit() }.getOrDefault(false)
            if (!saved) return false
            queue.clear()
            queue.addAll(updated)
            onPlaylistChanged?.invoke(index)
            // Removal returns false, so callers can tell removal apart from a failed add only by
            // checking the queue.
            return false
        }
        updated.add(
            entry.copy(
                joinStart = false,
                sourcePlaylistIndex = entry.sourcePlaylistIndex,
                videoId = entry.videoId ?: if (entry.youtube) readYoutubeId(entry.uri) else null
            )
        )
        // This path commits on the calling thread, not on Dispatchers.IO.
        val saved = runCatching { prefs.edit().putString("p$index", encodeEntries(updated)).commit() }.getOrDefault(false)
        if (!saved) return false
        queue.add(updated.last())
        onPlaylistChanged?.invoke(index)
        onPlaylistEntryAdded?.invoke(index)
        return true
    }
}
