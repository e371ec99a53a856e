package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import java.util.UUID

class BreakPlaylistStore(private val context: Context) {
    companion object {
        @Volatile private var sharedStore: BreakPlaylistStore? = null

        /**
         * Double-checked locking on the volatile field builds one store per process. It holds the
         * application context so no Activity is kept alive.
         */
        fun shared(context: Context): BreakPlaylistStore =
            sharedStore ?: synchronized(this) {
                sharedStore ?: BreakPlaylistStore(context.applicationContext).also { sharedStore = it }
            }
    }

    var onPlaylistEntryAdded: ((Int) -> Unit)? = null
    var onPlaylistChanged: ((Int) -> Unit)? = null
    var onPlaylistDeleted: ((String) -> Unit)? = null

    /** Session-only rows per playlist index, keyed by URI. They are never written to preferences. */
    private val sessionRadioRows =
        mutableMapOf<Int, LinkedHashMap<String, BreakPlaylistEntry>>()

    /** Appends this session's rows for [index] that the loaded list does not already hold. */
    private fun reconcileSessionRadio(index: Int) {
        val list = lists.getOrNull(index) ?: return
        // Only URIs the list lacks are appended, in the order they were first recorded.
        sessionRadioRows[index]?.values?.forEach { entry ->
            if (list.none { it.uri == entry.uri }) list.add(entry)
        }
    }

    private fun forgetSessionRadio(index: Int, uris: Collection<String>) {
        sessionRadioRows[index]?.let { rows -> uris.forEach { rows.remove(it) } }
    }

    private val prefs = context.getSharedPreferences("breakmonster_playlists", Context.MODE_PRIVATE)

    private val welcomeTitle = "WELCOME TO BRAKE MONSTER  🦖🦖🦖"

    // Slot the queue occupied before the queue layout migration.
    private val legacyQueueIndex = 8

    // Personal slots P1–P4 start at index 1.
    private val firstPersonalIndex = 1
    private val personalSlotCount = 4

    // Entries, names and identities of every playlist slot, by index.
    val lists = mutableStateListOf<MutableList<BreakPlaylistEntry>>()
    val names = mutableStateListOf<MutableState<String>>()
    private val ids = mutableStateListOf<String>()
    private var webSavesId = ""
    private val orderedTabIds = mutableStateListOf<String>()
    private val bundledDecadeIds = mutableStateListOf<String>()
    /** Identities of playlists the user deleted; their slots are not available. */
    private val deletedIds = mutableStateListOf<String>()
    private val identityCache = mutableMapOf<String, String>()
    /** Index of the selected playlist. */
    private var activeIndexState by mutableIntStateOf(
        prefs.getInt("active", 0).coerceAtLeast(0)
    )
    var activeIndex: Int
        get() = activeIndexState
        private set(value) { activeIndexState = value }

    init {
        webSavesId = prefs.getString("web_saves_id_v1", "").orEmpty()
        // Unreadable JSON yields an empty tab order rather than failing startup.
        orderedTabIds.addAll(try {
            val a = JSONArray(prefs.getString("playlist_tab_order_v1", "[]"))
            (0 until a.length()).map { a.optString(it) }
        } catch (_: Throwable) { emptyList() })
        try {
            val a = JSONArray(prefs.getString("bundled_decades_ids_v1", "[]"))
            // If getString throws partway through, the ids read before the failure stay in the
            // list.
            for (i in 0 until a.length()) bundledDecadeIds.add(a.getString(i))
        } catch (_: Throwable) { }
        deletedIds.addAll(prefs.getStringSet("deleted_playlist_ids_v1", emptySet()).orEmpty())
        // One-time migration: shift the legacy queue slot and every later slot up by one.
        var count = prefs.getInt("count", legacyQueueIndex).coerceAtLeast(legacyQueueIndex)
        if (!prefs.getBoolean("queue_layout_v1", false)) {
            val e = prefs.edit()
            if (count > legacyQueueIndex) {
                // Walks downward because puts and removes land in one editor, where the last edit
                // to a key wins. Slot i's remove is later overridden by slot i-1's put. Walking
                // upward would erase the slot just moved. Reads come from prefs, so they always
                // see the unshifted values.
                for (i in count - 1 downTo legacyQueueIndex) {
                    e.putString("p${i + 1}", prefs.getString("p$i", "[]"))
                        .putString("name_${i + 1}", prefs.getString("name_$i", ""))
                        .putString("id_${i + 1}", prefs.getString("id_$i", ""))
                    val split = prefs.getInt("split_number_$i", 0)
                    if (split > 0) {
                        e.putInt("split_number_${i + 1}", split)
                    } else {
                        // Clears any split on the destination when the source has none.
                        e.remove("split_number_${i + 1}")
                    }
                    e.remove("p$i").remove("name_$i").remove("id_$i").remove("split_number_$i")
                }
                count++
            }
            // Keep the selection pointing at the same, now shifted, slot.
            val repairedSelection = prefs.getInt("active", 0).let {
                // Example: a stored selection of 8 becomes 9, and 3 stays 3.
                if (it >= legacyQueueIndex) it + 1 else it
            }
            val repairedCount = count.coerceAtLeast(legacyQueueIndex + 1)
            check(
                e.putBoolean("queue_layout_v1", true)
                    .putInt("count", repairedCount)
                    .putInt("active", repairedSelection.coerceAtMost(repairedCount - 1))
                    .commit()
            ) { "Could not initialize playlist storage" }
        }

        // Runs after the queue migration so it reads the count that migration committed.
        migrateWelcomePlaylistLayout()
        // Load every stored slot, at least up to and including the queue.
        val targetCount = prefs.getInt("count", queueIndex + 1).coerceAtLeast(queueIndex + 1)
        for (i in 0 until targetCount) {
            // A blank or missing identity gets a fresh UUID. It is committed immediately so the
            // slot keeps the same identity on later starts.
            val id = prefs.getString("id_$i", null)?.takeIf { it.isNotBlank() }
                ?: UUID.randomUUID().toString().also {
                    check(prefs.edit().putString("id_$i", it).commit()) {
                        "Could not persist playlist identity"
                    }
                }
            ids += id
            lists += mutableStateListOf()
            names += mutableStateOf(prefs.getString("name_$i", "") ?: "")
            load(i)
        }
        // Unnamed or "MY SAVES" personal slots get their default P-label.
        for (i in firstPersonalIndex until firstPersonalIndex + personalSlotCount) {
            if (isAvailable(i) && (names[i].value.isBlank() || names[i].value.equals("MY SAVES", true))) {
                names[i].value = "P$i"
                check(prefs.edit().putString("name_$i", "P$i").commit()) {
                    "Could not persist default playlist name"
                }
            }
        }

        retireUnusedPersonalPlaceholdersOnce()

        // Stored selections out of range are clamped, and a deleted slot falls back to the queue.
        activeIndex = prefs.getInt("active", activeIndex).coerceIn(0, lists.lastIndex)
        if (!isAvailable(activeIndex)) activeIndex = queueIndex
    }

    /**
     * Removes a dead YouTube entry from the user playlist named by the playback
     * context. Returns false when nothing was removed or the change could not be saved.
     */
    @Synchronized
    fun removeConfirmedDead(playbackContext: String?, failedUri: String): Boolean {
        if (playbackContext == null || !playbackContext.startsWith("user:")) return false
        val id = playbackContext.removePrefix("user:")
        // The context has the form "user:<playlist id>". Unknown ids and ids without a loaded list
        // are ignored.
        val index = ids.indexOf(id).takeIf { it in lists.indices } ?: return false
        val current = lists[index]
        if (current.none { it.uri == failedUri && it.youtube }) return false
        val updated = current.filterNot { it.uri == failedUri && it.youtube }
        // Commits before touching the in-memory list, so a failed save leaves memory and storage
        // matching.
        val committed = prefs.edit().putString("p$index", encodeEntries(updated)).commit()
        if (!committed) return false
        current.clear()
        current.addAll(updated)
        BlackBox.log("AUTO DEAD DELETE playlist=$index uri=$failedUri remaining=${updated.size}")
        return true
    }


    fun isAvailable(index: Int): Boolean =
        index in ids.indices && ids[index] !in deletedIds

    fun availableIndices(): List<Int> = lists.indices.filter { isAvailable(it) }

    private fun retireUnusedPersonalPlaceholdersOnce() {
        // Runs at most once. The sentinel is written only after every candidate slot was deleted
        // or skipped.
        if (prefs.getBoolean("talvavel_empty_p1_p4_retired_v1", false)) return
        for (index in firstPersonalIndex until firstPersonalIndex + personalSlotCount) {
            if (
                isAvailable(index) &&
                names[index].value.equals("P$index", true) &&
                lists[index].isEmpty() &&
                !delete(index)
            ) {
                // Leave the sentinel unset when a delete fails so a later start retries.
                return
            }
        }
        prefs
            .edit()
            .putBoolean("talvavel_empty_p1_p4_retired_v1", true)
            .apply()
    }

    private fun migrateWelcomePlaylistLayout() {
        if (prefs.getBoolean("welcome_playlist_layout_v2", false)) return
        val oldCount = prefs.getInt("count", legacyQueueIndex + 1)
            .coerceAtLeast(legacyQueueIndex + 1)
        val oldActive = prefs.getInt("active", 0)
        val slots = buildMap {
            for (index in 0 until oldCount) {
                put(index, arrayOf(
                    prefs.getString("p$index", "[]").orEmpty(),
                    prefs.getString("name_$index", "").orEmpty(),
                    prefs.getString("id_$index", "").orEmpty(),
                    prefs.getInt("split_number_$index", 0).toString()
                ))
            }
        }
        // Old slots 0-3 move to 1-4 to make room for WELCOME at 0 and the legacy
        // queue moves to the queue index. Non-empty old slots 4-7 and every slot
        // after the legacy queue are appended after the queue.
        val target = mutableMapOf<Int, Int>()
        for (old in 0 until 4) target[old] = old + 1
        target[legacyQueueIndex] = queueIndex
        var nextAppendix = queueIndex + 1
        for (old in 4 until legacyQueueIndex) {
            slots[old]?.let { fields ->
                if (fields[1].isNotBlank() || (fields[0].isNotBlank() && fields[0] != "[]")) {
                    target[old] = nextAppendix; nextAppendix++
                }
            }
        }
        // Example: with oldCount 11, old slots 9 and 10 follow any kept slots from 4 to 7.
        for (old in (legacyQueueIndex + 1) until oldCount) { target[old] = nextAppendix; nextAppendix++ }
        val newCount = maxOf(queueIndex + 1, nextAppendix)
        val editor = prefs.edit()
        // Clears every old and new slot key first so no stale field survives where a slot moved
        // away or was dropped.
        for (index in 0 until maxOf(oldCount, newCount)) {
            editor.remove("p$index").remove("name_$index").remove("id_$index")
                .remove("split_number_$index")
        }
        editor.putString("p0", "[]")
            .putString("name_0", welcomeTitle)
            .putString("id_0", UUID.randomUUID().toString())
        for ((old, new) in target) {
            val fields = slots[old] ?: continue
            val name = when (old) {
                in 0 until 4 -> fields[1].takeIf { it.isNotBlank() && !it.equals("MY SAVES", true) } ?: "P${old + 1}"
                in 4 until legacyQueueIndex -> fields[1].ifBlank { "P${old + 1}" }
                else -> fields[1]
            }
            // A blank stored id is carried over as is and replaced with a UUID when the store
            // loads.
            editor.putString("p$new", fields[0]).putString("name_$new", name)
                .putString("id_$new", fields[2])
            // Only positive split numbers are written. Zero or unparsable values leave the key
            // absent.
            fields[3].toIntOrNull()?.takeIf { it > 0 }?.let { editor.putInt("split_number_$new", it) }
        }
        // A selection on a dropped empty slot from 4 to 7 falls back to the queue.
        val newActive = oldActive.let { target[it] ?: queueIndex }
        check(
            editor
                .putInt("count", newCount)
                .putInt("active", newActive)
                .putBoolean("queue_layout_v1", true)
                .putBoolean("welcome_playlist_layout_v2", true)
                .commit()
        ) { "Could not move playlists into the WELCOME / P1–P4 / QUEUE layout" }
    }

}
