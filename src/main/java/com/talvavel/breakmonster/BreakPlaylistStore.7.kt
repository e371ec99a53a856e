package com.talvavel.breakmonster

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import java.util.UUID

class BreakPlaylistStore(private val context: Context) {
    companion object {
        @Volatile private var sharedStore: BreakPlaylistStore? = null

        /**
         * Double-checked locking gives one store per process. It keeps the application context, so
         * an Activity passed in is not held.
         */
        fun shared(context: Context): BreakPlaylistStore {
            return sharedStore ?: synchronized(this) {
                sharedStore ?: BreakPlaylistStore(context.applicationContext).also {
                    sharedStore = it
                }
            }
        }
    }

    private val prefs = context.getSharedPreferences("playlists", Context.MODE_PRIVATE)
    lateinit var lists: androidx.compose.runtime.snapshots.SnapshotStateList<MutableList<BreakPlaylistEntry>>
    lateinit var names: androidx.compose.runtime.snapshots.SnapshotStateList<MutableState<String>>
    lateinit var ids: androidx.compose.runtime.snapshots.SnapshotStateList<String>
    var onPlaylistChanged: ((Int) -> Unit)? = null
    var onPlaylistEntryAdded: ((Int) -> Unit)? = null
    private lateinit var identityCache: MutableMap<String, String>
    internal lateinit var sessionRadioRows: MutableMap<Int, LinkedHashMap<String, BreakPlaylistEntry>>
    private lateinit var welcomeTitle: String

    @Synchronized
    fun moveSearchSaveFromQueue(entry: BreakPlaylistEntry, destination: Int): Boolean {
        if (!isAvailable(destination) || destination == queueIndex) return false
        val queue = lists.getOrNull(queueIndex) ?: return false
        val sourceIndex = queue.indexOfFirst { it.uri == entry.uri && it.sourceKind == "SEARCH_SAVE" }
        if (sourceIndex < 0) return false
        val destinationList = lists[destination]
        if (destinationList.any { it.uri == entry.uri }) return false
        val nextDestination = destinationList + queue[sourceIndex]
        val nextQueue = queue.toMutableList().apply { removeAt(sourceIndex) }
        // The disk write comes first. The in-memory lists and callbacks change only after commit()
        // succeeds, so a failed or throwing write leaves both untouched.
        val saved = runCatching {
            prefs.edit().putString("p$destination", encodeEntries(nextDestination))
                .putString("p$queueIndex", encodeEntries(nextQueue)).commit()
        }.getOrDefault(false)
        if (!saved) return false
        destinationList.add(queue[sourceIndex])
        queue.removeAt(sourceIndex)
        onPlaylistChanged?.invoke(destination)
        onPlaylistChanged?.invoke(queueIndex)
        return true
    }

    @Synchronized
    fun clearQueue(): Boolean {
        val queue = lists.getOrNull(queueIndex) ?: return false
        val saved = runCatching { prefs.edit().putString("p$queueIndex", "[]").commit() }.getOrDefault(false)
        if (!saved) return false
        queue.clear()
        // Session radio rows for the queue are dropped along with its entries.
        sessionRadioRows.remove(queueIndex)
        onPlaylistChanged?.invoke(queueIndex)
        return true
    }

    internal fun youtubeIdForUri(uri: String): String? = readYoutubeId(uri)

    /**
     * Results are cached under both the flag and the uri. YouTube entries map to "yt:<id>", so
     * different uris with the same id count as the same source.
     */
    private fun sourceIdentity(uri: String, youtube: Boolean): String {
        val key = "$youtube:$uri"
        identityCache[key]?.let { return it }
        if (youtube) {
            val id = readYoutubeId(uri)?.takeIf { it.isNotBlank() }
            if (id != null) { val result = "yt:$id"; identityCache[key] = result; return result }
        }
        val result = "uri:$uri"; identityCache[key] = result; return result
    }

    @Synchronized
    fun saveQueueAsPlaylist(name: String): Int? {
        val safeName = name.trim().take(24)
        if (safeName.isBlank()) return null
        // Names are compared ignoring case, so "Mix" is refused when "mix" already exists.
        if (availableIndices().any { displayName(it).equals(safeName, ignoreCase = true) }) return null
        // toList() takes a copy, so the queue itself is left unchanged.
        val queue = lists.getOrNull(queueIndex).orEmpty().toList()
        if (queue.isEmpty()) return null
        // The new playlist takes the next index. With 3 lists it becomes index 3, and "count" is
        // stored as 4.
        val target = lists.size
        val targetId = UUID.randomUUID().toString()
        val saved = runCatching {
            prefs.edit()
                .putString("p$target", encodeEntries(queue))
                .putString("name_$target", safeName)
                .putString("id_$target", targetId)
                .putInt("count", target + 1)
                .commit()
        }.getOrDefault(false)
        if (!saved) return null
        val mutableQueue = mutableStateListOf<BreakPlaylistEntry>().apply { addAll(queue) }
        lists.add(mutableQueue)
        names.add(mutableStateOf(safeName))
        ids.add(targetId)
        BlackBox.log("QUEUE SAVE AS PLAYLIST name=$safeName entries=${queue.size} unchangedQueue=${lists[queueIndex].size}")
        return target
    }

    @Synchronized
    fun exportQueue(name: String): Int? {
        // The welcome title is kept exactly as given. Any other name is trimmed and cut to 24
        // characters.
        val safeName = if (name == welcomeTitle) name else name.trim().take(24)
        if (safeName.isBlank()) return null
        if (availableIndices().any { displayName(it).equals(safeName, ignoreCase = true) }) return null
        val queue = lists.getOrNull(queueIndex) ?: return null
        if (queue.isEmpty()) return null
        val target = lists.size
        val items = queue.toList()
        val entries = encodeEntries(items)
        val playlistId = UUID.randomUUID().toString()
        // One commit() writes the new playlist, its name, id and count, and empties the queue, so
        // these cannot get out of step on disk.
        val saved = runCatching {
            prefs.edit()
                .putString("p$target", entries)
                .putString("name_$target", safeName)
                .putString("id_$target", playlistId)
                .putInt("count", target + 1)
                .putString("p$queueIndex", "[]")
                .commit()
        }.getOrDefault(false)
        if (!saved) return null
        lists.add(mutableStateListOf<BreakPlaylistEntry>().apply { addAll(items) })
        names.add(mutableStateOf(safeName))
        ids.add(playlistId)
        queue.clear()
        onPlaylistChanged?.invoke(queueIndex)
        setActiveIndex(target)
        // The active index is written with apply(), after the main commit, so that write is
        // asynchronous and its result is not checked.
        prefs.edit().putInt("active", target).apply()
        return target
    }

    fun addImportedYoutube(playlist: Int, name: String, uri: String): Boolean {
        if (!isAvailable(playlist)) return false
        val youtubeId = readYoutubeId(uri) ?: return false
        val list = lists[playlist]
        val hasExact = list.any { it.uri == uri }
        // Other YouTube entries with the same name (ignoring case) are removed when their id
        // matches. They are also removed when their id cannot be read, because it then falls back
        // to the new id.
        val obsolete = list.filter { old ->
            old.youtube && old.name.equals(name, ignoreCase = true) && old.uri != uri &&
                (readYoutubeId(old.uri) ?: youtubeId) == youtubeId
        }.map { it.uri }.toSet()
        if (obsolete.isNotEmpty()) list.removeAll { it.uri in obsolete }
        // If the exact uri is already present, this returns false. The removals are still saved.
        if (hasExact) {
            if (obsolete.isNotEmpty()) save(playlist)
            return false
        }
        list.add(BreakPlaylistEntry(name, uri, true))
        save(playlist)
        return true
    }

    /**
     * Reads the file or content stream and decodes it. Any exception, including a missing stream,
     * gives null.
     */
    private fun readYoutubeId(value: String): String? = runCatching {
        val uri = Uri.parse(value)
        val text = if (uri.scheme == "file") {
            java.io.File(uri.path.orEmpty()).takeIf { it.isFile }?.readText()
        } else context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
        BmqCodec.decode(text.orEmpty())
    }.getOrNull()

    fun renameEntry(playlist: Int, uri: String, newName: String): Boolean {
        if (!isAvailable(playlist) || newName.isBlank()) return false
        val list = lists[playlist]
        val index = list.indexOfFirst { it.uri == uri }
        if (index < 0) return false
        // The blank check runs before trimming. The stored name is trimmed and cut to 120
        // characters.
        list[index] = list[index].copy(name = newName.trim().take(120))
        save(playlist)
        return true
    }

    fun moveEntriesTo(source: Int, destination: Int, uris: Set<String>): Int {
        if (!isAvailable(source) || !isAvailable(destination) || source == destination || uris.isEmpty()) return 0
        val sourceList = lists[source]
        val destinationList = lists[destination]
        // When the queue is the destination, duplicates are found by source identity. Otherwise
        // only the exact uri is compared.
        val existing = destinationList.mapTo(HashSet()) {
            if (destination == queueIndex) sourceIdentity(it.uri, it.youtube) else it.uri
        }
        // existing.add() returns false for an identity already seen. This also drops repeats
        // within the moved batch itself, and radio stations are never moved.
        val movedBase = sourceList.filter {
            it.uri in uris && !isRadioStation(it) && existing.add(if (destination == queueIndex) sourceIdentity(it.uri, it.youtube) else it.uri)
        }
        if (movedBase.isEmpty()) return 0
        val newDestination = destinationList + movedBase
        val movedUris = movedBase.mapTo(HashSet()) { it.uri }
        val newSource = sourceList.filterNot { it.uri in movedUris }
        val saved = runCatching {
            prefs.edit().putString("p$destination", encodeEntries(newDestination))
                .putString("p$source", encodeEntries(newSource)).commit()
        }.getOrDefault(false)
        if (!saved) return 0
        destinationList.clear()
        destinationList.addAll(newDestination)
        sourceList.clear()
        sourceList.addAll(newSource)
        onPlaylistChanged?.invoke(source)
        onPlaylistChanged?.invoke(destination)
        onPlaylistEntryAdded?.invoke(destination)
        return movedBase.size
    }

}
