package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Switchable playlists of break sources, each an ordered list of entries keyed by URI.
 */
class BreakPlaylistStore(private val context: Context) {
    private val prefs = context.getSharedPreferences(AppPolicyStore.PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        @Volatile private var sharedStore: BreakPlaylistStore? = null
        fun shared(context: Context): BreakPlaylistStore {
            sharedStore?.let { return it }
            // Holding the application context keeps the singleton from retaining an Activity.
            return synchronized(this) { sharedStore ?: BreakPlaylistStore(context.applicationContext).also { sharedStore = it } }
        }
    }

    /** Called with the index of a playlist whose stored entries changed. */
    var onPlaylistChanged: ((Int) -> Unit)? = null

    val lists = mutableStateListOf<MutableList<BreakPlaylistEntry>>()
    val names = mutableStateListOf<androidx.compose.runtime.MutableState<String>>()
    val ids = mutableStateListOf<String>()
    private var webSavesId: String? = null
    val orderedTabIds = mutableStateListOf<String>()
    val bundledDecadeIds = mutableStateListOf<String>()

    /** Moves the entry with [uri] to another playlist, unless the destination already holds it. */
    fun moveEntryTo(source: Int, destination: Int, uri: String): Boolean {
        if (!isAvailable(source) || !isAvailable(destination) || source == destination) return false
        val entry = lists[source].firstOrNull { it.uri == uri } ?: return false
        val selectedIdentities = sourceIdentity(entry.uri, entry.youtube)
        // Any playlist refuses a second copy of the same URI. The queue also refuses an entry
        // whose source identity matches one it already holds, even under a different URI.
        if (lists[destination].any { existing ->
                existing.uri == uri ||
                    (destination == getQueueIndex() &&
                        sourceIdentity(existing.uri, existing.youtube) == selectedIdentities)
            }
        ) {
            return false
        }

        // Outside the queue, memory changes first and each side is saved separately, destination
        // before source, so the entry is added before it is removed.
        if (source != getQueueIndex() && destination != getQueueIndex()) {
            lists[destination].add(entry)
            save(destination)
            lists[source].removeAll { it.uri == uri }
            save(source)
            return true
        }

        // For the queue, both playlists are written in one commit before memory changes, so a
        // failed write leaves both lists and storage as they were and returns false.
        val destinationNext = lists[destination] + entry
        val sourceNext = lists[source].filterNot { it.uri == uri }
        val ok = runCatching {
            prefs.edit()
                .putString("p$destination", encodeEntries(destinationNext))
                .putString("p$source", encodeEntries(sourceNext))
                .commit()
        }.getOrDefault(false)
        if (!ok) return false
        lists[destination].add(entry)
        lists[source].removeAll { it.uri == uri }
        onPlaylistChanged?.invoke(destination)
        onPlaylistChanged?.invoke(source)
        return true
    }

    fun remove(i: Int, index: Int) {
        if (i !in lists.indices || index !in lists[i].indices) return
        val removed = lists[i].removeAt(index)
        forgetSessionRadio(i, listOf(removed.uri))
        save(i)
    }

    fun removeUris(i: Int, uris: Set<String>) {
        if (!isAvailable(i) || uris.isEmpty()) return
        val current = lists[i]
        forgetSessionRadio(i, uris)
        val next = current.filterNot { it.uri in uris }
        if (next.size == current.size) return
        // The queue is committed before memory changes, so a failed write leaves the list
        // unchanged.
        if (i == getQueueIndex()) {
            val ok = runCatching {
                prefs.edit().putString("p$i", encodeEntries(next)).commit()
            }.getOrDefault(false)
            if (!ok) return
            current.clear()
            current.addAll(next)
            onPlaylistChanged?.invoke(i)
        } else {
            current.removeAll { it.uri in uris }
            save(i)
        }
    }

    fun move(i: Int, from: Int, to: Int) {
        if (!isAvailable(i)) return
        val m = lists[i]
        if (from !in m.indices || to !in m.indices || from == to) return
        // The index `to` applies to the list after removal. Moving from 0 to 2 in [A, B, C] gives
        // [B, C, A].
        val item = m.removeAt(from)
        m.add(to, item)
        save(i)
    }

    /** Moves the entry with [movingUri] to just before or after the entry with [targetUri]. */
    fun moveRelative(i: Int, movingUri: String, targetUri: String, after: Boolean): Boolean {
        if (!isAvailable(i) || movingUri == targetUri) return false
        val current = lists[i]
        val from = current.indexOfFirst { it.uri == movingUri }
        val anchor = current.indexOfFirst { it.uri == targetUri }
        if (from < 0 || anchor < 0) return false
        val next = current.toMutableList()
        val moving = next.removeAt(from)
        // The anchor is looked up again after removal because removing an earlier entry shifts it
        // down one. For example, moving A after C in [A, B, C] leaves [B, C], so the target is 1
        // and the insert at 2 gives [B, C, A].
        val target = next.indexOfFirst { it.uri == targetUri }
        if (target < 0) return false
        next.add((target + if (after) 1 else 0).coerceIn(0, next.size), moving)
        if (i == getQueueIndex()) {
            val ok = runCatching {
                prefs.edit().putString("p$i", encodeEntries(next)).commit()
            }.getOrDefault(false)
            if (!ok) return false
            current.clear()
            current.addAll(next)
            onPlaylistChanged?.invoke(i)
        } else {
            current.clear()
            current.addAll(next)
            save(i)
        }
        return true
    }

    /** Moves a set of URI-identified entries by one row, preserving their relative order. */
    fun moveUrisByStep(i: Int, uris: Set<String>, direction: Int): Boolean {
        if (!isAvailable(i) || uris.isEmpty() || direction == 0) return false
        val entries = lists[i]
        var moved = false
        if (direction < 0) {
            // Scanning forward lets a block of selected entries move up together. With {B, C} in
            // [A, B, C], B swaps with A, then C swaps with A, giving [B, C, A].
            for (index in 1 until entries.size) {
                if (entries[index].uri in uris && entries[index - 1].uri !in uris) {
                    val held = entries[index - 1]
                    entries[index - 1] = entries[index]
                    entries[index] = held
                    moved = true
                }
            }
        } else {
            // Scanning backward gives the same result for a downward move. Entries already at the
            // edge, or next to another selected entry, stay put.
            for (index in entries.size - 2 downTo 0) {
                if (entries[index].uri in uris && entries[index + 1].uri !in uris) {
                    val held = entries[index + 1]
                    entries[index + 1] = entries[index]
                    entries[index] = held
                    moved = true
                }
            }
        }
        if (moved) save(i)
        return moved
    }

    fun backupSnapshot(selectedIndices: Set<Int>? = null): JSONObject {
        val settings = JSONArray()
        // Every key in the shared preferences file is copied. A value of any other type aborts the
        // whole snapshot.
        prefs.all.forEach { (key, value) ->
            settings.put(
                JSONObject()
                    .put("key", key)
                    .put(
                        "type",
                        when (value) {
                            is String -> "string"
                            is Boolean -> "boolean"
                            is Int -> "int"
                            is Long -> "long"
                            is Float -> "float"
                            is Set<*> -> "set"
                            else -> throw IllegalStateException("Unsupported playlist setting")
                        },
                    )
                    .put("value", if (value is Set<*>) JSONArray(value.toList()) else value),
            )
        }
        val playlists = JSONArray()
        val selected = if (selectedIndices != null) {
            // A partial backup needs at least one selected playlist, and every selected index must
            // be available.
            require(selectedIndices.isNotEmpty() && selectedIndices.all(::isAvailable))
            selectedIndices
        } else {
            lists.indices.toSet()
        }
        // Playlists are written in list order, not in the order of the selected set.
        lists.indices.filter { index -> selected.contains(index) }.forEach { index ->
            playlists.put(
                JSONObject()
                    .put("id", ids[index])
                    .put("name", names[index].value)
                    .put("entries", JSONArray(encode(index))),
            )
        }
        return JSONObject()
            .put("scope", if (selectedIndices == null) "all" else "playlists")
            .put("settings", settings)
            .put("playlists", playlists)
            .put("radioFavorites", RadioFavoritesStore.shared(context).toJson())
            .put("radioCountryPins", RadioCountryPinsStore.shared(context).toJson())
            .put("active", getActiveIndex())
            .put("tabOrder", JSONArray(orderedTabIds.toList()))
            .put("decadeIds", JSONArray(bundledDecadeIds.toList()))
            .put("webSavesId", webSavesId)
    }

    fun restoreSelectedBackup(root: JSONObject, selectedIds: Set<String>): Int {
        require(selectedIds.isNotEmpty()) { "Select a playlist" }
        val current = backupSnapshot()
        val restoredPlaylists = current.getJSONArray("playlists")
        val restoredOrder = current.getJSONArray("tabOrder")
        val selectedPlaylists = root.getJSONArray("playlists")
        val usedNames = availableIndices().map { displayName(it).lowercase(Locale.ROOT) }.toMutableSet()
        val importedIds = mutableSetOf<String>()
        var activeSlot = -1
        for (index in 0 until selectedPlaylists.length()) {
            val source = selectedPlaylists.getJSONObject(index)
            val importedId = source.getString("id")
            if (importedId !in selectedIds) continue
            require(importedIds.add(importedId)) { "Duplicate playlist identity" }
            val baseName = source.getString("name").trim().ifBlank { "Imported playlist" }
            var name = baseName
            var suffix = 2
            // Names are compared without case against the existing names and earlier imports. If
            // "Mix" is taken, this tries "Mix (2)", then "Mix (3)".
            while (!usedNames.add(name.lowercase(Locale.ROOT))) name = "$baseName ($suffix)".also { suffix++ }
            // A fresh id means an import never reuses an id that is already present, even when it
            // restores a playlist that still exists.
            val freshId = UUID.randomUUID().toString()
            val playlist = JSONObject(source.toString()).put("id", freshId).put("name", name)
            // The active slot is the position of the first imported playlist, appended after every
            // existing one.
            if (activeSlot < 0) activeSlot = restoredPlaylists.length()
            restoredPlaylists.put(playlist)
            restoredOrder.put(freshId)
        }
        // Every selected id must appear exactly once in the backup, or the restore is rejected
        // before anything is written.
        require(importedIds == selectedIds && activeSlot >= 0) { "Playlist missing from backup" }
        current.put("active", activeSlot)
        restoreBackup(current)
        return activeSlot
    }
}
