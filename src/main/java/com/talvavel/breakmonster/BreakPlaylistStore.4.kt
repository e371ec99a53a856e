package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

class BreakPlaylistStore(context: Context) {
    companion object {
        @Volatile private var sharedStore: BreakPlaylistStore? = null
        /**
         * Double-checked locking so only one store is built per process. The application context
         * is kept so the singleton never holds an Activity.
         */
        fun shared(context: Context): BreakPlaylistStore = sharedStore ?: synchronized(this) {
            sharedStore ?: BreakPlaylistStore(context.applicationContext).also { sharedStore = it }
        }
        private suspend fun emitProgress(
            onProgress: ((BundledCatalogProgress) -> Unit)?,
            completedSongs: Ref.IntRef,
            totalSongs: Int,
            completedPlaylists: Ref.IntRef,
            totalPlaylists: Int,
        ) {
            if (onProgress == null) return
            // The callback always runs on the main thread. `immediate` skips the re-dispatch when
            // the caller is already there.
            withContext(Dispatchers.Main.immediate) {
                onProgress(BundledCatalogProgress(completedSongs.element, totalSongs, completedPlaylists.element, totalPlaylists))
            }
        }
    }
    private val prefs = context.getSharedPreferences("break_monsters", Context.MODE_PRIVATE)
    private lateinit var lists: SnapshotStateList<List<BreakPlaylistEntry>>
    private lateinit var names: SnapshotStateList<MutableState<String>>
    private lateinit var ids: SnapshotStateList<String>
    private lateinit var orderedTabIds: SnapshotStateList<String>
    private lateinit var bundledDecadeIds: SnapshotStateList<String>
    private lateinit var deletedIds: SnapshotStateList<String>
    private lateinit var sessionRadioRows: MutableMap<Int, LinkedHashMap<String, BreakPlaylistEntry>>
    private var onPlaylistDeleted: ((String) -> Unit)? = null
    private val firstBackupIndex = 1
    private val backupSlotCount = 10
    private val welcomeTitle = "WELCOME MONSTERS"
    @Synchronized
    private fun appendBundledDecadePlaylist(
        flag: String,
        slug: String,
        title: String,
        entries: List<BreakPlaylistEntry>,
    ) {
        // The flag is written in the same commit as the playlist, so each bundled playlist
        // installs at most once. If the commit fails the flag stays unset and a later call tries
        // again.
        if (prefs.getBoolean(flag, false)) return
        val stored = getSize()
        val id = UUID.randomUUID().toString()
        val order = JSONArray()
        bundledDecadeIds.forEach(order::put); order.put(id)
        // Rewrites the current active index so that installing a playlist does not change the
        // selected tab.
        val keepActive = getActiveIndex()
        val saved = prefs.edit()
            .putString("p$stored", encodeEntries(entries)).putString("name_$stored", title.take(24))
            .putString("id_$stored", id).putInt("count", stored + 1).putInt("active", keepActive)
            .putString("bundled_decades_ids_v1", order.toString()).putString("factory_slug_$id", slug)
            .putBoolean(flag, true).commit()
        // Memory is only updated after the synchronous commit succeeds, so in-memory positions
        // always match the stored `p<n>` keys.
        if (!saved) {
            BlackBox.log("BUNDLED DECADES $title preference commit failed")
            return
        }
        ids.add(id); names.add(mutableStateOf(title.take(24))); lists.add(mutableStateListOf<BreakPlaylistEntry>().also { it.addAll(entries) })
        bundledDecadeIds.add(id); BlackBox.log("BUNDLED DECADES installed '$title' tracks=${entries.size}")
    }

    fun getSize(): Int = lists.size
    /** Stable cross-screen key built from the playlist's stored id. */
    fun playbackContext(index: Int): String = "user:${ids.getOrNull(index) ?: "missing:$index"}"

    fun displayName(index: Int): String = when {
        index == 0 -> welcomeTitle
        index == getQueueIndex() -> "QUEUE"
        index == getWebSavesIndex() -> "WEB SAVES"
        else -> names.getOrNull(index)?.value?.ifBlank {
            // Blank names fall back by slot. Indices 1 to 10 show "P1" to "P10"; index 12 shows
            // "PLAYLIST 11".
            if (index in firstBackupIndex until backupSlotCount + firstBackupIndex) "P$index" else "PLAYLIST ${index - 1}"
        } ?: "PLAYLIST ${index - 1}"
    }
    fun importedSplitNumber(index: Int): Int? = prefs.getInt("split_number_$index", 0).takeIf { it > 0 }
    /**
     * Only remembers the split number of an existing playlist after the queue.
     * Reserved indices, out-of-range indices and non-positive numbers are ignored.
     */
    fun setImportedSplitNumber(index: Int, number: Int) {
        if (index !in (getQueueIndex() + 1) until getSize() || number <= 0) return
        prefs.edit().putInt("split_number_$index", number).apply()
    }

    fun activate(index: Int) {
        if (isAvailable(index)) {
            setActiveIndex(index)
            prefs.edit().putInt("active", index).apply()
        }
    }
    fun rename(index: Int, v: String) {
        if (!isAvailable(index) || index == 0 || index == getQueueIndex() || index == getWebSavesIndex()) return
        names[index].value = v.trim().take(24)
        prefs.edit().putString("name_$index", names[index].value).apply()
    }

    @Synchronized
    fun create(name: String = ""): Int {
        val index = getSize()
        // The welcome title is kept exactly as given. Every other name is trimmed and capped at
        // 120 characters.
        val finalName = if (name == welcomeTitle) name else name.trim().take(120)
        val stableId = UUID.randomUUID().toString()
        // Do not return an index unless it was committed to storage.
        val stored = prefs.edit().putInt("count", index + 1).putString("name_$index", finalName)
            .putString("id_$index", stableId).putString("p$index", "[]").putInt("active", index).commit()
        // Throws IllegalStateException when the commit fails. createUnique turns that into a null
        // result.
        check(stored) { "Could not persist playlist" }
        lists.add(mutableStateListOf()); names.add(mutableStateOf(finalName))
        ids.add(stableId)
        setActiveIndex(index)
        return index
    }

    @Synchronized
    fun createUnique(name: String): Int? {
        val base = name.trim().take(120).ifBlank { "YT IMPORT" }
        var candidate = base
        var suffix = 2
        // Names are compared case-insensitively against display names, including the reserved
        // titles. If "Mix" is taken, the candidates are "Mix (2)", then "Mix (3)", and so on. The
        // base is cut so that base plus suffix stays within 120 characters.
        while (availableIndices().any { displayName(it).equals(candidate, ignoreCase = true) }) {
            val tail = " ($suffix)"
            candidate = base.take((120 - tail.length).coerceAtLeast(1)) + tail
            suffix++
        }
        return runCatching { create(candidate) }.getOrNull()
    }

    fun createImported(name: String, entries: List<BreakPlaylistEntry>): Int {
        val index = create(name)
        lists[index].clear(); lists[index].addAll(entries); save(index); return index
    }

    @Synchronized
    fun mergeAsNew(source: Int, target: Int, newName: String): Int? =
        mergeAsNew(listOf(source, target), newName)

    @Synchronized
    fun mergeAsNew(sources: List<Int>, newName: String): Int? {
        val cleanName = newName.trim().take(24)
        // Duplicate indices are removed first, so passing the same playlist twice does not count
        // as two sources.
        val mergeSources = sources.distinct()
        if (cleanName.isBlank() || mergeSources.size < 2 ||
            mergeSources.any { !isAvailable(it) || it == 0 || it == getQueueIndex() || it == getWebSavesIndex() } ||
            availableIndices().any { displayName(it).equals(cleanName, ignoreCase = true) }
        ) return null
        // Radio stations are dropped. YouTube entries are keyed by video id and all others by
        // source identity.
        val newEntries = TeraPlaylistMergeRules.firstByKey(
            mergeSources.flatMap { lists[it].toList() }.filterNot(::isRadioStation)
        ) { entry ->
            if (entry.youtube && !entry.videoId.isNullOrBlank()) "yt:${entry.videoId}"
            else sourceIdentity(entry.uri, entry.youtube)
        }
        if (newEntries.isEmpty()) return null
        val newIndex = getSize()
        val stableId = UUID.randomUUID().toString()
        // Stable ids are read before the source slots are cleared below.
        val removedStableIds = mergeSources.map { ids[it] }.toSet()
        val nextDeleted = (deletedIds + removedStableIds).toSet()
        val nextOrder = orderedTabIds.filterNot(removedStableIds::contains)
        val nextBundledOrder = bundledDecadeIds.filterNot(removedStableIds::contains)
        // Persist the removal records in the same commit as the replacement playlist.
        val factoryTombstones = mergeSources.mapNotNull { prefs.getString("factory_slug_${ids[it]}", null) }
        val nextDeletedFactorySlugs = (prefs.getStringSet("deleted_factory_slugs_v1", emptySet()).orEmpty() + factoryTombstones).toSet()
        // An exception from building or committing the edit counts as failure and returns null
        // before any in-memory state changes.
        val durableCommit = runCatching {
            val edit = prefs.edit().putInt("count", newIndex + 1).putString("name_$newIndex", cleanName)
                .putString("id_$newIndex", stableId).putString("p$newIndex", encodeEntries(newEntries))
                .putInt("active", newIndex).putStringSet("deleted_playlist_ids_v1", nextDeleted)
                .putStringSet("deleted_factory_slugs_v1", nextDeletedFactorySlugs)
                .putString("playlist_tab_order_v1", JSONArray(nextOrder).toString())
                .putString("bundled_decades_ids_v1", JSONArray(nextBundledOrder).toString())
            // `count` is not reduced. Source slots become empty rows so that other playlists keep
            // their indices.
            mergeSources.forEach { index -> edit.remove("p$index").remove("name_$index").remove("split_number_$index") }
            edit.commit()
        }.getOrDefault(false)
        if (!durableCommit) return null
        lists.add(mutableStateListOf<BreakPlaylistEntry>().also { it.addAll(newEntries) })
        names.add(mutableStateOf(cleanName))
        ids.add(stableId)
        setActiveIndex(newIndex)
        // Sources are cleared in place rather than removed, so every index stays valid.
        mergeSources.forEach { index ->
            deletedIds.add(ids[index])
            sessionRadioRows.remove(index)
            lists[index].clear()
            names[index].value = ""
        }
        orderedTabIds.clear(); orderedTabIds.addAll(nextOrder)
        bundledDecadeIds.clear(); bundledDecadeIds.addAll(nextBundledOrder)
        // Listeners run after the state is updated. Their exceptions are swallowed so one listener
        // cannot undo a merge that has already been committed.
        mergeSources.forEach { index ->
            runCatching { onPlaylistDeleted?.invoke(playbackContext(index)) }
        }
        BlackBox.log("MERGE saved $newIndex with ${newEntries.size} unique tracks; removed ${mergeSources.size} source playlists")
        return newIndex
    }

}
