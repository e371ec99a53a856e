/*
 * Keeps every playlist slot in one private SharedPreferences file under per-index keys (p<i> for
 * the JSON entries, name_<i>, id_<i>, split_number_<i>) plus "count" and "active", and mirrors the
 * slots in Compose snapshot lists so Compose readers see each change. Construction migrates older
 * layouts, loads each slot, then runs one-time seeding steps in a fixed order, and shared() hands
 * out one instance built on the application context. Many mutators build the next entry list,
 * commit it synchronously, and only then update the in-memory list and fire the change callbacks.
 * Deleting a playlist never removes its slot: its stable id is tombstoned so every other index
 * keeps its meaning, with slot 0 the welcome playlist, 1–4 the personal slots, 5 the queue and WEB
 * SAVES appended later.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BreakPlaylistStore(private val context: Context) {
    companion object {
        @Volatile private var sharedStore: BreakPlaylistStore? = null

        /**
         * Double-checked locking: the unlocked read serves the common case, and the second read
         * inside the lock keeps two racing first callers from building two stores. The application
         * context is kept, not the caller's.
         */
        fun shared(context: Context): BreakPlaylistStore =
            sharedStore ?: synchronized(this) {
                sharedStore ?: BreakPlaylistStore(context.applicationContext).also { sharedStore = it }
            }
        /**
         * Holds the JSON array of bundled playlist ids; it is the same key as BUNDLED_DECADES and
         * as the literal read in init.
         */
        private const val PREF_BUNDLED_IDS = "bundled_decades_ids_v1"
        /**
         * Set once the earlier bundled collection has been removed by seedBundledDecadePlaylists,
         * so that removal runs a single time.
         */
        private const val PREF_BUNDLED_FACTORY_REPLACED = "factory_collection_20261029_replaced_v1"
        /**
         * Prefix of the per-slug flags marking a bundled playlist as installed;
         * seedBundledDecadePlaylists also spells this prefix out as a literal.
         */
        private const val KEY_COMPLETED_PREFIX = "bundled_decades_done_v2_"
    /**
     * Key names used by delete and deleteMany; each matches the literal key written elsewhere in
     * this class, so both spellings address one preference.
     */
    private const val ACTIVE = "active"
    private const val DELETED = "deleted_playlist_ids_v1"
    private const val DELETED_FACTORY = "deleted_factory_slugs_v1"
    private const val TAB_ORDER = "playlist_tab_order_v1"
    private const val BUNDLED_DECADES = "bundled_decades_ids_v1"
        /**
         * Does nothing without a callback. Otherwise it reads both counters at the moment of the
         * call and runs the callback on the main dispatcher; immediate dispatch runs it in place
         * when the caller is already on the main thread. The counters are IntRef so the IO lambdas
         * in seedBundledDecadePlaylists can bump them.
         */
        private suspend fun emitProgress(
            onProgress: ((BundledCatalogProgress) -> Unit)?,
            completedSongs: Ref.IntRef,
            totalSongs: Int,
            completedPlaylists: Ref.IntRef,
            totalPlaylists: Int,
        ) {
            if (onProgress == null) return
            withContext(Dispatchers.Main.immediate) {
                onProgress(BundledCatalogProgress(completedSongs.element, totalSongs, completedPlaylists.element, totalPlaylists))
            }
        }
    }

    /**
     * Called after a change is committed: the first two get the slot index, onPlaylistDeleted gets
     * the "user:<id>" playback context. They run on whatever thread made the change.
     */
    var onPlaylistEntryAdded: ((Int) -> Unit)? = null
    var onPlaylistChanged: ((Int) -> Unit)? = null
    var onPlaylistDeleted: ((String) -> Unit)? = null

    /** Session-only rows per playlist index, keyed by URI. They are never written to preferences. */
    private val sessionRadioRows =
        mutableMapOf<Int, LinkedHashMap<String, BreakPlaylistEntry>>()

    /** Appends this session's rows for [index] that the loaded list does not already hold. */
    private fun reconcileSessionRadio(index: Int) {
        // Called by save before encoding. Missing rows go to the end of the list, not back to
        // their earlier position; a slot without a loaded list is skipped.
        val list = lists.getOrNull(index) ?: return
        sessionRadioRows[index]?.values?.forEach { entry ->
            if (list.none { it.uri == entry.uri }) list.add(entry)
        }
    }

    /**
     * Must run before save in the removal paths, or reconcileSessionRadio would append the removed
     * radio rows again.
     */
    private fun forgetSessionRadio(index: Int, uris: Collection<String>) {
        sessionRadioRows[index]?.let { rows -> uris.forEach { rows.remove(it) } }
    }

    /**
     * Every key this class reads or writes lives in this one private file; backupSnapshot copies
     * all of it.
     */
    private val prefs = context.getSharedPreferences("breakmonster_playlists", Context.MODE_PRIVATE)

    /**
     * Shown for slot 0 by displayName and written as slot 0's stored name by
     * migrateWelcomePlaylistLayout; create and exportQueue keep this exact text untrimmed.
     */
    private val welcomeTitle = "WELCOME TO BRAKE MONSTER  🦖🦖🦖"

    // Slot the queue occupied before the queue layout migration.
    private val legacyQueueIndex = 8

    // Personal slots P1–P4 start at index 1.
    private val firstPersonalIndex = 1
    /**
     * With firstPersonalIndex this gives the personal range 1 until 5, that is indices 1 to 4.
     */
    private val personalSlotCount = 4

    // Entries, names and identities of every playlist slot, by index.
    val lists = mutableStateListOf<MutableList<BreakPlaylistEntry>>()
    /**
     * names, ids and lists grow in lockstep, one element per slot, so any index valid in one is
     * valid in the others; only restoreBackup rebuilds them.
     */
    val names = mutableStateListOf<MutableState<String>>()
    /**
     * Stable identity per slot. Playback contexts, tab order, bundled membership, deletion
     * tombstones and factory slugs refer to these ids rather than to indices.
     */
    private val ids = mutableStateListOf<String>()
    /**
     * Id of the WEB SAVES slot, loaded from web_saves_id_v1; ensureWebSavesPlaylist creates the
     * slot when no loaded id matches it.
     */
    private var webSavesId = ""
    /**
     * User-chosen order of movable tabs, stored by id under playlist_tab_order_v1; ids that no
     * longer resolve to a movable slot are skipped by playlistTabIndices.
     */
    private val orderedTabIds = mutableStateListOf<String>()
    /**
     * Ids of playlists installed from the bundled catalog, in install order.
     */
    private val bundledDecadeIds = mutableStateListOf<String>()
    /** Identities of playlists the user deleted; their slots are not available. */
    private val deletedIds = mutableStateListOf<String>()
    /**
     * Maps "<youtube flag>:<uri>" to the identity computed by sourceIdentity, so each file is read
     * once per key; only restoreBackup empties it.
     */
    private val identityCache = mutableMapOf<String, String>()
    /** Index of the selected playlist. */
    private var activeIndexState by mutableIntStateOf(
        prefs.getInt("active", 0).coerceAtLeast(0)
    )
    /**
     * The backing state is read from "active" when the store is built, before the migrations in
     * init run, so init reads the preference again after they finish.
     */
    var activeIndex: Int
        get() = activeIndexState
        private set(value) { activeIndexState = value }

    /**
     * Order matters: the queue-slot shift runs before the welcome layout migration that relies on
     * its slot numbers, all slots are loaded before the default names and seeding steps look at
     * them, and WEB SAVES is appended only after every stored slot exists so its index is the next
     * free one.
     */
    init {
        webSavesId = prefs.getString("web_saves_id_v1", "").orEmpty()
        // A missing or malformed JSON value leaves the tab order empty instead of failing
        // construction.
        orderedTabIds.addAll(try {
            val a = JSONArray(prefs.getString("playlist_tab_order_v1", "[]"))
            (0 until a.length()).map { a.optString(it) }
        } catch (_: Throwable) { emptyList() })
        // Ids are added one by one, so a failure part way keeps those read before it.
        try {
            val a = JSONArray(prefs.getString("bundled_decades_ids_v1", "[]"))
            for (i in 0 until a.length()) bundledDecadeIds.add(a.getString(i))
        } catch (_: Throwable) { }
        deletedIds.addAll(prefs.getStringSet("deleted_playlist_ids_v1", emptySet()).orEmpty())
        // One-time migration: shift the legacy queue slot and every later slot up by one.
        var count = prefs.getInt("count", legacyQueueIndex).coerceAtLeast(legacyQueueIndex)
        // One-time shift of slot 8 and every later slot up by one, in a single commit. Example:
        // with count 10, slot 9 goes to 10, then slot 8 goes to 9, and count becomes 11. Reads
        // come from the stored values, which the pending editor does not change before commit.
        if (!prefs.getBoolean("queue_layout_v1", false)) {
            val e = prefs.edit()
            if (count > legacyQueueIndex) {
                for (i in count - 1 downTo legacyQueueIndex) {
                    e.putString("p${i + 1}", prefs.getString("p$i", "[]"))
                        .putString("name_${i + 1}", prefs.getString("name_$i", ""))
                        .putString("id_${i + 1}", prefs.getString("id_$i", ""))
                    // A positive split number moves with its slot; otherwise the destination key
                    // is removed so no old value is left at the new index.
                    val split = prefs.getInt("split_number_$i", 0)
                    if (split > 0) {
                        e.putInt("split_number_${i + 1}", split)
                    } else {
                        e.remove("split_number_${i + 1}")
                    }
                    e.remove("p$i").remove("name_$i").remove("id_$i").remove("split_number_$i")
                }
                count++
            }
            // Keep the selection pointing at the same, now shifted, slot.
            val repairedSelection = prefs.getInt("active", 0).let {
                // Example: a stored selection of 8 becomes 9 and a selection of 3 stays 3.
                if (it >= legacyQueueIndex) it + 1 else it
            }
            // At least 9, so the slot count covers index 8 even when no slot was shifted.
            val repairedCount = count.coerceAtLeast(legacyQueueIndex + 1)
            // A failed commit throws IllegalStateException out of the constructor and leaves the
            // flag unset, so the next start tries again.
            check(
                e.putBoolean("queue_layout_v1", true)
                    .putInt("count", repairedCount)
                    .putInt("active", repairedSelection.coerceAtMost(repairedCount - 1))
                    .commit()
            ) { "Could not initialize playlist storage" }
        }

        migrateWelcomePlaylistLayout()
        // Load every stored slot, at least up to and including the queue.
        val targetCount = prefs.getInt("count", queueIndex + 1).coerceAtLeast(queueIndex + 1)
        for (i in 0 until targetCount) {
            // A slot without a non-blank stored id gets a fresh UUID that is committed at once; a
            // failed commit throws.
            val id = prefs.getString("id_$i", null)?.takeIf { it.isNotBlank() }
                ?: UUID.randomUUID().toString().also {
                    check(prefs.edit().putString("id_$i", it).commit()) {
                        "Could not persist playlist identity"
                    }
                }
            // The three parallel lists get their element before load(i), which appends into
            // lists[i].
            ids += id
            lists.add(mutableStateListOf())
            names += mutableStateOf(prefs.getString("name_$i", "") ?: "")
            load(i)
        }
        // Unnamed or "MY SAVES" personal slots get their default P-label.
        for (i in firstPersonalIndex until firstPersonalIndex + personalSlotCount) {
            // Deleted slots are skipped. The name check ignores case, so "my saves" is renamed as
            // well; the new name is committed immediately.
            if (isAvailable(i) && (names[i].value.isBlank() || names[i].value.equals("MY SAVES", true))) {
                names[i].value = "P$i"
                check(prefs.edit().putString("name_$i", "P$i").commit()) {
                    "Could not persist default playlist name"
                }
            }
        }

        // Runs after the default names so an empty slot still called P<i> qualifies for
        // retirement.
        retireUnusedPersonalPlaceholdersOnce()
        seedWelcomePlaylistOnce()
        // Appends WEB SAVES as the last slot when the stored id does not match any loaded slot.
        ensureWebSavesPlaylist()
        seedInitialQueueWelcomeOnce()

        // Clamped to the loaded range; a deleted selection falls back to the queue on the next
        // line.
        activeIndex = prefs.getInt("active", activeIndex).coerceIn(0, lists.lastIndex)
        if (!isAvailable(activeIndex)) activeIndex = queueIndex
    }

    /**
     * Removes a dead YouTube entry from the user playlist named by the playback
     * context. Returns false when nothing was removed or the change could not be saved.
     */
    @Synchronized
    fun removeConfirmedDead(playbackContext: String?, failedUri: String): Boolean {
        // Only contexts in the "user:<id>" form built by playbackContext are handled.
        if (playbackContext == null || !playbackContext.startsWith("user:")) return false
        val id = playbackContext.removePrefix("user:")
        // The slot is found by id, not index; an unknown id gives -1 and returns false.
        val index = ids.indexOf(id).takeIf { it in lists.indices } ?: return false
        val current = lists[index]
        // Only entries that both carry failedUri and are flagged YouTube count, and every such
        // entry is removed; entries with that URI but not flagged YouTube are kept.
        if (current.none { it.uri == failedUri && it.youtube }) return false
        val updated = current.filterNot { it.uri == failedUri && it.youtube }
        // Storage is written before the live list changes, so on a failed commit memory and
        // storage still agree. No change callback fires here.
        val committed = prefs.edit().putString("p$index", encodeEntries(updated)).commit()
        if (!committed) return false
        current.clear()
        current.addAll(updated)
        BlackBox.log("AUTO DEAD DELETE playlist=$index uri=$failedUri remaining=${updated.size}")
        return true
    }


    /**
     * An index is available when it exists and its id is not tombstoned; negative and too-large
     * indices give false.
     */
    fun isAvailable(index: Int): Boolean =
        index in ids.indices && ids[index] !in deletedIds

    fun availableIndices(): List<Int> = lists.indices.filter { isAvailable(it) }

    /**
     * Runs delete on each empty personal slot still named P<i>. The sentinel is written with
     * apply, so it is stored asynchronously.
     */
    private fun retireUnusedPersonalPlaceholdersOnce() {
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

    /**
     * One-time rebuild into the layout with WELCOME at 0, P1–P4 at 1–4 and the queue at
     * queueIndex. Every old slot is read into memory first because the editor then removes all
     * slot keys before writing the new ones.
     */
    private fun migrateWelcomePlaylistLayout() {
        if (prefs.getBoolean("welcome_playlist_layout_v2", false)) return
        val oldCount = prefs.getInt("count", legacyQueueIndex + 1)
            .coerceAtLeast(legacyQueueIndex + 1)
        val oldActive = prefs.getInt("active", 0)
        val slots = buildMap {
            for (index in 0 until oldCount) {
                // Per old slot: [0] entries JSON, [1] name, [2] id, [3] split number as text.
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
        // Example with 11 old slots where only old slot 4 holds data among 4–7: 0–3 go to 1–4, 8
        // goes to 5, 4 goes to 6, 9 to 7 and 10 to 8, giving count 9. Empty old slots 5–7 get no
        // target and are dropped.
        var nextAppendix = queueIndex + 1
        for (old in 4 until legacyQueueIndex) {
            // A slot counts as used when it has a name or an entries value other than blank or
            // "[]".
            slots[old]?.let { fields ->
                if (fields[1].isNotBlank() || (fields[0].isNotBlank() && fields[0] != "[]")) {
                    target[old] = nextAppendix; nextAppendix++
                }
            }
        }
        for (old in (legacyQueueIndex + 1) until oldCount) { target[old] = nextAppendix; nextAppendix++ }
        // The queue slot always exists, even when nothing is appended after it.
        val newCount = maxOf(queueIndex + 1, nextAppendix)
        val editor = prefs.edit()
        // Clears every index that was or will be used, so slots without a new owner leave no keys
        // behind.
        for (index in 0 until maxOf(oldCount, newCount)) {
            editor.remove("p$index").remove("name_$index").remove("id_$index")
                .remove("split_number_$index")
        }
        // Slot 0 starts empty with a fresh id; seedWelcomePlaylistOnce fills it later.
        editor.putString("p0", "[]")
            .putString("name_0", welcomeTitle)
            .putString("id_0", UUID.randomUUID().toString())
        for ((old, new) in target) {
            val fields = slots[old] ?: continue
            // Example: old slot 2 named "MY SAVES" becomes "P3", matching its new index 3; an
            // unnamed old slot 5 becomes "P6", named after its old index plus one whatever index
            // it lands on. Other slots keep their names, blank included.
            val name = when (old) {
                in 0 until 4 -> fields[1].takeIf { it.isNotBlank() && !it.equals("MY SAVES", true) } ?: "P${old + 1}"
                in 4 until legacyQueueIndex -> fields[1].ifBlank { "P${old + 1}" }
                else -> fields[1]
            }
            // A blank stored id is copied as blank; the load loop in init then assigns a fresh
            // UUID.
            editor.putString("p$new", fields[0]).putString("name_$new", name)
                .putString("id_$new", fields[2])
            fields[3].toIntOrNull()?.takeIf { it > 0 }?.let { editor.putInt("split_number_$new", it) }
        }
        // The selection follows its slot; a selection on a dropped slot goes to the queue.
        // Example: an active old slot 6 that was empty and dropped becomes index 5.
        val newActive = oldActive.let { target[it] ?: queueIndex }
        // Both layout flags go in the same commit as the moved data, so a failed commit leaves the
        // welcome flag unset and the move is retried on the next start; the check throws out of
        // the constructor.
        check(
            editor
                .putInt("count", newCount)
                .putInt("active", newActive)
                .putBoolean("queue_layout_v1", true)
                .putBoolean("welcome_playlist_layout_v2", true)
                .commit()
        ) { "Could not move playlists into the WELCOME / P1–P4 / QUEUE layout" }
    }


    private fun seedInitialQueueWelcomeOnce() {
        // The flag is committed even when nothing was added, so the seed is tried only once.
        if (prefs.getBoolean("queue_initial_welcome_seeded_v1", false)) return
        // Only an empty queue is seeded, and only when the welcome file already exists in app
        // storage.
        if (lists[queueIndex].isEmpty()) {
            val welcome = File(context.filesDir, "brakemonster_media/BRAKE MONSTER WELCOME SONG.mp3")
            if (welcome.isFile) {
                val entry = BreakPlaylistEntry(
                    name = "BRAKE MONSTER WELCOME SONG",
                    uri = Uri.fromFile(welcome).toString(),
                    youtube = false,
                    sourceKind = "BUNDLED_WELCOME"
                )
                // Entries are committed before the live queue changes; a failed commit throws.
                val saved = prefs.edit().putString("p$queueIndex", encodeEntries(listOf(entry))).commit()
                if (!saved) error("Could not seed initial QUEUE")
                lists[queueIndex].add(entry)
            }
        }
        if (!prefs.edit().putBoolean("queue_initial_welcome_seeded_v1", true).commit()) {
            error("Could not persist initial QUEUE state")
        }
    }

    private fun seedWelcomePlaylistOnce() {
        // Returns without setting the flag when slot 0 is deleted, no .yt assets exist or none
        // yields an entry, so those cases are tried again on the next start.
        if (!isAvailable(0) || prefs.getBoolean("welcome_playlist_seeded_v2", false)) return
        // Asset names are sorted, which fixes the order of the seeded entries.
        val files = runCatching { context.assets.list("talvavel_welcome/yt")?.toList().orEmpty() }
            .getOrDefault(emptyList())
            .filter { it.endsWith(".yt", ignoreCase = true) }
            .sorted()
        if (files.isEmpty()) return

        val dir = File(context.filesDir, "user_playlists/talvavel_welcome").apply { mkdirs() }
        // Each bundled reference is read on its own so one unreadable asset does not drop the rest.
        val records = files.mapNotNull { file ->
            runCatching {
                // Each asset's trimmed text is the reference stored in the .bmq file.
                val reference = context.assets.open("talvavel_welcome/yt/$file")
                    .bufferedReader().use { it.readText().trim() }
                // One named asset gets a fixed display title; the others use the file name without
                // .yt.
                val title = if (file.equals("Talvavel dad - Brake monster.yt", ignoreCase = true)) {
                    "WELCOME SONG  🦖🦖🦖 TALVAVEL DAD - BRAKE MONSTER  🦕🦕🦕"
                } else file.removeSuffix(".yt")
                title to reference
            }.getOrNull()
        }
        // Records from which BmqCodec.extractId returns null are dropped.
        val entries = records.mapNotNull { (title, payload) ->
            val expectedId = BmqCodec.extractId(payload) ?: return@mapNotNull null
            runCatching {
                // Titles starting with WELCOME SONG share one file name; others replace each
                // character outside letters, digits, space, underscore and hyphen with "_" and
                // keep 95 characters. Example: "Song: A/B" gives "Song_ A_B.bmq".
                val filename = if (title.startsWith("WELCOME SONG")) "WELCOME SONG.bmq"
                else title.replace(Regex("[^a-zA-Z0-9 _-]"), "_").take(95) + ".bmq"
                val file = File(dir, filename)
                val existingId = if (file.isFile) runCatching {
                    BmqCodec.extractId(BmqCodec.readReference(context, Uri.fromFile(file)))
                }.getOrNull() else null
                // The file is written only when it is missing, unreadable, or its id differs from
                // the asset, so repeated runs leave matching files alone.
                if (existingId != expectedId) {
                    BmqCodec.atomicWrite(file, BmqCodec.encode(payload))
                }
                BreakPlaylistEntry(
                    name = title,
                    uri = Uri.fromFile(file).toString(),
                    youtube = true,
                    sourceKind = "BUNDLED_WELCOME",
                    videoId = expectedId
                )
            }.getOrNull()
        }
        if (entries.isEmpty()) return
        // A non-empty slot 0 is left as the user has it, yet the flag below is still set.
        if (lists[0].isEmpty()) {
            lists[0].addAll(entries)
            save(0)
        }
        // The commit result is not checked.
        prefs.edit().putBoolean("welcome_playlist_seeded_v2", true).commit()
    }

    private fun ensureWebSavesPlaylist() {
        // Nothing to do when a loaded slot already carries the stored id.
        if (webSavesId in ids) return
        // The stored selection is rewritten with the value it had, so appending WEB SAVES does not
        // move it.
        val prior = activeIndex
        // Appended at the current end; the id, name, empty entries, new count and id pointer go in
        // one commit.
        val index = lists.size
        val id = UUID.randomUUID().toString()
        val saved = prefs.edit()
            .putString("id_$index", id)
            .putString("name_$index", "WEB SAVES")
            .putString("p$index", "[]")
            .putString("web_saves_id_v1", id)
            .putInt("count", index + 1)
            .putInt("active", prior)
            .commit()
        // A failed commit throws, aborting construction, before the live lists change.
        if (!saved) error("Could not initialize WEB SAVES")
        ids.add(id)
        lists.add(mutableStateListOf())
        names.add(mutableStateOf("WEB SAVES"))
        webSavesId = id
        BlackBox.log("WEB SAVES created at stable index=$index")
    }

    /**
     * -1 when no slot carries the WEB SAVES id.
     */
    val webSavesIndex: Int get() = ids.indexOf(webSavesId)
    /**
     * Returns the visible tab order: slot 0 first when available, then stored ids in saved order,
     * then the remaining movable slots in default order; the queue and WEB SAVES are pinned but
     * never listed, and deleted slots are dropped last. Example: 9 slots, WEB SAVES at 6, bundled
     * at 7, stored order [id of 8, id of 2] gives [0, 8, 2, 1, 3, 4, 7].
     */
    fun playlistTabIndices(): List<Int> {
        val playlists = listOf(0).filter { isAvailable(it) }
        // Indices 1 to 4 are taken as long as that many slots exist; their availability is checked
        // only at the end.
        val decades = (1..4).filter { it < lists.size && it !in playlists }
        // Only bundled ids that resolve to a slot after the queue count.
        val bundledDecades = bundledDecadeIds.mapNotNull { ids.indexOf(it).takeIf { index ->
            index > queueIndex && index >= 0 && index < lists.size && index !in playlists
        } }.distinct()
        val pinned = (playlists + decades + bundledDecades + listOf(queueIndex, webSavesIndex)).toSet()
        val movable = (decades + bundledDecades + lists.indices.filterNot(pinned::contains))
        val storedMovable = orderedTabIds.mapNotNull { id -> ids.indexOf(id).takeIf(movable::contains) }.distinct()
        return (playlists + storedMovable + movable.filterNot(storedMovable::contains)).filter { isAvailable(it) }
    }

    /**
     * Accepts only a permutation of the current tabs that keeps slot 0 first when available;
     * anything else returns false without writing. The order after slot 0 is stored as ids so it
     * survives index changes.
     */
    @Synchronized
    fun saveTabOrder(candidate: List<Int>): Boolean {
        val pinned = listOf(0).filter { isAvailable(it) }
        val expected = playlistTabIndices()
        if (candidate.take(pinned.size) != pinned || candidate.size != expected.size ||
            candidate.toSet() != expected.toSet() || candidate.distinct().size != candidate.size) return false
        // The lambda still reads the ids field: the new local ids is not in scope inside its own
        // initializer.
        val ids = candidate.drop(pinned.size).map { ids[it] }
        // Memory follows storage only after the commit succeeds.
        if (!prefs.edit().putString("playlist_tab_order_v1", JSONArray(ids).toString()).commit()) return false
        orderedTabIds.clear()
        orderedTabIds.addAll(ids)
        return true
    }

    /**
     * Filters the tabs down to plain user playlists: slot 0, the queue, WEB SAVES, bundled ids and
     * any slot with a factory_slug_<id> preference are left out.
     */
    fun userPlaylistTabIndices(): List<Int> = playlistTabIndices().filter { index ->
        isAvailable(index) && index != 0 && index != queueIndex && index != webSavesIndex &&
            ids.getOrNull(index)?.let { it !in bundledDecadeIds && prefs.getString("factory_slug_$it", null).isNullOrBlank() } == true
    }

    /**
     * The queue is not pinned by this test.
     */
    fun isPinnedTab(index: Int): Boolean = index == 0 || index == webSavesIndex

    // Returns true only when every bundled playlist was already seeded or deleted.
    suspend fun seedBundledDecadePlaylists(
        onProgress: ((BundledCatalogProgress) -> Unit)? = null
    ): Boolean {
        // Reads the catalog manifest on IO, trying the install path first and the older path
        // second; any failure logs and returns false.
        val manifest = withContext(Dispatchers.IO) {
            try {
                val source = runCatching { context.assets.open("bm_install/playlist_manifest.json") }
                    .getOrElse { context.assets.open("monster_decades/playlists.json") }
                source.bufferedReader().use { JSONArray(it.readText()) }
            } catch (error: Throwable) {
                BlackBox.log("BUNDLED DECADES manifest unavailable: ${error.javaClass.simpleName}")
                null
            }
        } ?: return false
        // One-time replacement: removes every installed bundled playlist, clears all installed
        // flags so the catalog installs afresh, and deletes the bundled files on disk.
        if (!prefs.getBoolean(PREF_BUNDLED_FACTORY_REPLACED, false)) {
            // Indices are taken descending; ids that no longer resolve give -1 and are removed by
            // the filter.
            val bundledFiles: List<Int> = bundledDecadeIds.toList().map { id ->
                ids.indexOf(id)
            }.filter { index ->
                index > queueIndex
            }.distinct().sortedDescending()
            val prefsEdit = prefs.edit()
            prefs.all.keys.filter { key ->
                key.startsWith(KEY_COMPLETED_PREFIX)
            }.forEach { key ->
                prefsEdit.remove(key)
            }
            // Clearing the flags is committed before any playlist is deleted; a failed commit
            // returns false and the replacement runs again on the next call.
            if (!prefsEdit.commit()) return false
            // Snapshot of the slugs deleted by the user; delete() adds each removed playlist's
            // slug, and writing this snapshot back afterwards undoes that, so the replaced
            // playlists are installed again.
            val priorDeletedSlugs = prefs.getStringSet(DELETED_FACTORY, emptySet()).orEmpty().toSet()
            // Each result is ignored; a playlist that cannot be deleted stays but is no longer
            // listed as bundled.
            bundledFiles.forEach { index ->
                delete(index)
            }
            bundledDecadeIds.clear()
            val prefsEdit2 = prefs.edit()
            prefsEdit2.putString(PREF_BUNDLED_IDS, "[]")
            prefsEdit2.putStringSet(DELETED_FACTORY, priorDeletedSlugs)
            prefsEdit2.putBoolean(PREF_BUNDLED_FACTORY_REPLACED, true)
            if (!prefsEdit2.commit()) return false
            // File removal runs on IO and its failure is swallowed.
            withContext(Dispatchers.IO) {
                runCatching {
                    File(context.filesDir, "user_playlists/bundled_decades").deleteRecursively()
                }
            }
        }
        // An empty manifest returns false.
        if (manifest.length() == 0) return false
        // Slugs the user deleted are neither counted nor installed.
        val deleted = prefs.getStringSet("deleted_factory_slugs_v1", emptySet()) ?: emptySet()
        val unseededSlugs = (0 until manifest.length()).filter { index ->
            val slug = manifest.getJSONObject(index).getString("id")
            !deleted.contains(slug)
        }
        val totalPlaylists = unseededSlugs.size
        // totalSongs covers every non-deleted playlist, including installed ones, which the loop
        // below pre-counts as done so the first report starts at the right fraction.
        val totalSongs = unseededSlugs.sumOf { manifest.getJSONObject(it).getJSONArray("tracks").length() }
        val completedPlaylistCount = Ref.IntRef()
        val completedSongCount = Ref.IntRef()
        // Example: three remaining playlists of 10, 20 and 30 tracks with the first installed
        // start the report at 10 of 60 songs and 1 of 3 playlists.
        for (i in unseededSlugs) {
            val json = manifest.getJSONObject(i)
            if (prefs.getBoolean("bundled_decades_done_v2_${json.getString("id")}", false)) {
                completedPlaylistCount.element++
                completedSongCount.element += json.getJSONArray("tracks").length()
            }
        }
        emitProgress(onProgress, completedSongCount, totalSongs, completedPlaylistCount, totalPlaylists)
        // Set for any playlist attempted in this call, even one that fails.
        var importedNew = false
        for (i in 0 until manifest.length()) {
            val json = manifest.getJSONObject(i)
            val key = json.getString("id")
            val title = json.getString("name")
            val flag = "bundled_decades_done_v2_$key"
            // Flags and deleted slugs are read again for each playlist, so changes made while the
            // loop suspends are seen.
            if (prefs.getBoolean(flag, false)) continue
            val deletedSlugs = prefs.getStringSet("deleted_factory_slugs_v1", emptySet()) ?: emptySet()
            if (deletedSlugs.contains(key)) continue
            importedNew = true
            val tracks = json.getJSONArray("tracks")
            // Track files are written on IO; any exception logs and yields null for this playlist.
            val entries = withContext(Dispatchers.IO) {
                try {
                    val directory = File(context.filesDir, "user_playlists/bundled_decades/$key")
                    directory.mkdirs()
                    // Each track is a JSON array holding the title at 0 and the id at 1.
                    val trackTitles = (0 until tracks.length()).map { tracks.getJSONArray(it).getString(0) }
                    val trackIds = (0 until tracks.length()).map { tracks.getJSONArray(it).getString(1) }
                    val encodedBmqs = BmqCodec.encodeBundledIds(trackIds)
                    // File names are the 1-based position padded to four digits plus the sanitised
                    // title cut to 65 characters, "TRACK" when blank. Example: a first track
                    // titled "Hey Jude!" gives "0001_Hey Jude_.bmq".
                    trackTitles.indices.map { trackIndex ->
                        val safeTitle = trackTitles[trackIndex].replace(Regex("[^a-zA-Z0-9 _-]"), "_").take(65).ifBlank { "TRACK" }
                        val output = File(directory, String.format("%04d_%s.bmq", trackIndex + 1, safeTitle))
                        // An existing file is kept when the reference read from it equals the
                        // track id; unreadable or different files are rewritten.
                        if (output.isFile) {
                            val intact = runCatching { BmqCodec.readReference(context, Uri.fromFile(output)) == trackIds[trackIndex] }.getOrDefault(false)
                            if (!intact) BmqCodec.atomicWrite(output, encodedBmqs[trackIndex])
                        } else {
                            BmqCodec.atomicWrite(output, encodedBmqs[trackIndex])
                        }
                        // Counts every written track across playlists. Progress is reported
                        // whenever this running total is a multiple of 16 and at each playlist's
                        // last track.
                        completedSongCount.element++
                        if (onProgress != null && (completedSongCount.element % 16 == 0 || trackIndex == trackTitles.lastIndex)) emitProgress(onProgress, completedSongCount, totalSongs, completedPlaylistCount, totalPlaylists)
                        // Stored titles are cut to 120 characters.
                        BreakPlaylistEntry(
                            name = trackTitles[trackIndex].take(120),
                            uri = Uri.fromFile(output).toString(),
                            youtube = true,
                            sourceKind = "BUNDLED_DECADE",
                            videoId = trackIds[trackIndex]
                        )
                    }
                } catch (error: Throwable) {
                    BlackBox.log("BUNDLED DECADES $key failed: ${error.javaClass.simpleName}: ${error.message}")
                    null
                }
            }
            // A failed or empty playlist sets no flag, so the next call tries it again.
            if (entries.isNullOrEmpty()) continue
            appendBundledDecadePlaylist(flag, key, title, entries)
            // The flag confirms the append committed before the playlist counts as done.
            if (prefs.getBoolean(flag, false)) {
                completedPlaylistCount.element++
                emitProgress(onProgress, completedSongCount, totalSongs, completedPlaylistCount, totalPlaylists)
            }
        }
        return !importedNew
    }

    /**
     * Re-checks the installed flag under the lock, so two racing callers install a playlist once.
     * Entries, name, id, count, bundled order, slug mapping and the installed flag go in one
     * commit; memory changes only after it succeeds. No change callback fires.
     */
    @Synchronized
    private fun appendBundledDecadePlaylist(
        flag: String,
        slug: String,
        title: String,
        entries: List<BreakPlaylistEntry>,
    ) {
        if (prefs.getBoolean(flag, false)) return
        // Appended at the end; names are cut to 24 characters.
        val stored = getSize()
        val id = UUID.randomUUID().toString()
        val order = JSONArray()
        bundledDecadeIds.forEach(order::put); order.put(id)
        // The stored selection is rewritten unchanged.
        val keepActive = activeIndex
        val saved = prefs.edit()
            .putString("p$stored", encodeEntries(entries)).putString("name_$stored", title.take(24))
            .putString("id_$stored", id).putInt("count", stored + 1).putInt("active", keepActive)
            .putString("bundled_decades_ids_v1", order.toString()).putString("factory_slug_$id", slug)
            .putBoolean(flag, true).commit()
        if (!saved) {
            BlackBox.log("BUNDLED DECADES $title preference commit failed")
            return
        }
        ids.add(id); names.add(mutableStateOf(title.take(24))); lists.add(mutableStateListOf<BreakPlaylistEntry>().also { it.addAll(entries) })
        bundledDecadeIds.add(id); BlackBox.log("BUNDLED DECADES installed '$title' tracks=${entries.size}")
    }

    /**
     * Counts every slot, deleted ones included.
     */
    fun getSize(): Int = lists.size
    /** Stable cross-screen key built from the playlist's stored id. */
    fun playbackContext(index: Int): String = "user:${ids.getOrNull(index) ?: "missing:$index"}"

    /**
     * Reserved slots always show fixed names whatever is stored for them.
     */
    fun displayName(index: Int): String = when {
        index == 0 -> welcomeTitle
        index == queueIndex -> "QUEUE"
        index == webSavesIndex -> "WEB SAVES"
        else -> names.getOrNull(index)?.value?.ifBlank {
            // Blank names fall back by slot. Indices 1 to 4 show "P1" to "P4"; index 12 shows
            // "PLAYLIST 11".
            if (index in firstPersonalIndex until firstPersonalIndex + personalSlotCount) "P$index" else "PLAYLIST ${index - 1}"
        } ?: "PLAYLIST ${index - 1}"
    }
    /**
     * Keyed by index; 0 or a negative stored value reads as null.
     */
    fun importedSplitNumber(index: Int): Int? = prefs.getInt("split_number_$index", 0).takeIf { it > 0 }
    /**
     * Only remembers the split number of an existing playlist after the queue.
     * Reserved indices, out-of-range indices and non-positive numbers are ignored.
     */
    fun setImportedSplitNumber(index: Int, number: Int) {
        // Saved with apply, so the write is asynchronous.
        if (index !in (queueIndex + 1) until getSize() || number <= 0) return
        prefs.edit().putInt("split_number_$index", number).apply()
    }

    /**
     * Unavailable indices are ignored; the stored selection is written asynchronously.
     */
    fun activate(index: Int) {
        if (isAvailable(index)) {
            activeIndex = index
            prefs.edit().putInt("active", index).apply()
        }
    }
    /**
     * Reserved and unavailable slots are ignored. Names are trimmed and cut to 24 characters; a
     * blank result is stored and displayName then falls back to the slot label.
     */
    fun rename(index: Int, v: String) {
        if (!isAvailable(index) || index == 0 || index == queueIndex || index == webSavesIndex) return
        names[index].value = v.trim().take(24)
        prefs.edit().putString("name_$index", names[index].value).apply()
    }

    /**
     * Appends a slot, selects it and returns its index. Names are trimmed and cut to 120
     * characters except the exact welcome title; a failed commit throws IllegalStateException and
     * nothing changes in memory. No callback fires.
     */
    @Synchronized
    fun create(name: String = ""): Int {
        val index = getSize()
        val finalName = if (name == welcomeTitle) name else name.trim().take(120)
        val stableId = UUID.randomUUID().toString()
        // Do not return an index unless it was committed to storage.
        val stored = prefs.edit().putInt("count", index + 1).putString("name_$index", finalName)
            .putString("id_$index", stableId).putString("p$index", "[]").putInt("active", index).commit()
        check(stored) { "Could not persist playlist" }
        lists.add(mutableStateListOf()); names.add(mutableStateOf(finalName))
        ids.add(stableId)
        activeIndex = index
        return index
    }

    /**
     * Example: with "Mix" and "Mix (2)" shown, the result is named "Mix (3)". Comparison ignores
     * case and only covers available slots; the base is shortened so the name with its suffix
     * stays within 120 characters. A create failure returns null.
     */
    @Synchronized
    fun createUnique(name: String): Int? {
        val base = name.trim().take(120).ifBlank { "YT IMPORT" }
        var candidate = base
        var suffix = 2
        while (availableIndices().any { displayName(it).equals(candidate, ignoreCase = true) }) {
            val tail = " ($suffix)"
            candidate = base.take((120 - tail.length).coerceAtLeast(1)) + tail
            suffix++
        }
        return runCatching { create(candidate) }.getOrNull()
    }

    /**
     * The new slot is filled and committed through save, which throws if that commit fails.
     */
    fun createImported(name: String, entries: List<BreakPlaylistEntry>): Int {
        val index = create(name)
        lists[index].clear(); lists[index].addAll(entries); save(index); return index
    }

    /**
     * Two-slot form of the list overload below.
     */
    @Synchronized
    fun mergeAsNew(source: Int, target: Int, newName: String): Int? =
        mergeAsNew(listOf(source, target), newName)

    /**
     * Returns null when the name is blank or already shown, fewer than two distinct sources are
     * given, or any source is unavailable or reserved.
     */
    @Synchronized
    fun mergeAsNew(sources: List<Int>, newName: String): Int? {
        val cleanName = newName.trim().take(24)
        val mergeSources = sources.distinct()
        if (cleanName.isBlank() || mergeSources.size < 2 ||
            mergeSources.any { !isAvailable(it) || it == 0 || it == queueIndex || it == webSavesIndex } ||
            availableIndices().any { displayName(it).equals(cleanName, ignoreCase = true) }
        ) return null
        // Radio rows are dropped. The key passed for each entry is "yt:<videoId>" when a YouTube
        // entry has one, otherwise sourceIdentity, which may read the entry's file.
        val newEntries = TeraPlaylistMergeRules.firstByKey(
            mergeSources.flatMap { lists[it].toList() }.filterNot(BreakPlaylistEntry::isRadioStation)
        ) { entry ->
            if (entry.youtube && !entry.videoId.isNullOrBlank()) "yt:${entry.videoId}"
            else sourceIdentity(entry.uri, entry.youtube)
        }
        // Nothing to merge returns null without writing.
        if (newEntries.isEmpty()) return null
        val newIndex = getSize()
        val stableId = UUID.randomUUID().toString()
        val removedStableIds = mergeSources.map { ids[it] }.toSet()
        val nextDeleted = (deletedIds + removedStableIds).toSet()
        val nextOrder = orderedTabIds.filterNot(removedStableIds::contains)
        val nextBundledOrder = bundledDecadeIds.filterNot(removedStableIds::contains)
        // Persist the removal records in the same commit as the replacement playlist.
        val factoryTombstones = mergeSources.mapNotNull { prefs.getString("factory_slug_${ids[it]}", null) }
        // Bundled sources record their slug as deleted so the catalog does not install them again.
        val nextDeletedFactorySlugs = (prefs.getStringSet("deleted_factory_slugs_v1", emptySet()).orEmpty() + factoryTombstones).toSet()
        // The new slot and the tombstones for every source go in one commit, so storage never
        // holds the merged playlist while its sources are still live.
        val durableCommit = runCatching {
            val edit = prefs.edit().putInt("count", newIndex + 1).putString("name_$newIndex", cleanName)
                .putString("id_$newIndex", stableId).putString("p$newIndex", encodeEntries(newEntries))
                .putInt("active", newIndex).putStringSet("deleted_playlist_ids_v1", nextDeleted)
                .putStringSet("deleted_factory_slugs_v1", nextDeletedFactorySlugs)
                .putString("playlist_tab_order_v1", JSONArray(nextOrder).toString())
                .putString("bundled_decades_ids_v1", JSONArray(nextBundledOrder).toString())
            // Source entries and names are removed from storage; their id_ keys stay.
            mergeSources.forEach { index -> edit.remove("p$index").remove("name_$index").remove("split_number_$index") }
            edit.commit()
        }.getOrDefault(false)
        if (!durableCommit) return null
        // The new slot is appended before the sources are cleared, so source indices stay valid.
        lists.add(mutableStateListOf<BreakPlaylistEntry>().also { it.addAll(newEntries) })
        names.add(mutableStateOf(cleanName))
        ids.add(stableId)
        activeIndex = newIndex
        mergeSources.forEach { index ->
            deletedIds.add(ids[index])
            sessionRadioRows.remove(index)
            lists[index].clear()
            names[index].value = ""
        }
        orderedTabIds.clear(); orderedTabIds.addAll(nextOrder)
        bundledDecadeIds.clear(); bundledDecadeIds.addAll(nextBundledOrder)
        // Callback exceptions are swallowed, one per source.
        mergeSources.forEach { index ->
            runCatching { onPlaylistDeleted?.invoke(playbackContext(index)) }
        }
        BlackBox.log("MERGE saved $newIndex with ${newEntries.size} unique tracks; removed ${mergeSources.size} source playlists")
        return newIndex
    }

  /**
   * ALREADY_PRESENT still commits and may remove the entry from the queue; FAILED means an
   * unavailable slot or a failed commit.
   */
  enum class SearchSaveResult { ADDED, ALREADY_PRESENT, FAILED }

    /**
     * All-or-nothing: one unavailable or reserved index rejects the whole set before anything is
     * written. Unlike delete, slot 0 and WEB SAVES are protected here.
     */
    @Synchronized
    fun deleteMany(indices: Collection<Int>): Boolean {
    val deletions = indices.distinct()
    if (deletions.isEmpty() || deletions.any { !isAvailable(it) || it == 0 || it == queueIndex || it == webSavesIndex }) return false
    val localIds = deletions.map { ids[it] }.toSet()
    val nextDeleted = (deletedIds + localIds).toSet()
    // Slugs of bundled playlists are tombstoned so seedBundledDecadePlaylists skips them.
    val factorySlugs = deletions.mapNotNull { prefs.getString("factory_slug_${ids[it]}", null) }
    val nextFactorySlugs = (prefs.getStringSet(DELETED_FACTORY, emptySet()) ?: emptySet()) + factorySlugs
    val nextTabOrder = orderedTabIds.filter { it !in localIds }
    val nextBundledIds = bundledDecadeIds.filter { it !in localIds }
    // Deleting the selected slot moves the selection to the queue.
    val nextActive = if (activeIndex in deletions) queueIndex else activeIndex
    val persisted = runCatching {
      val editor = prefs.edit()
        .putStringSet(DELETED, nextDeleted)
        .putStringSet(DELETED_FACTORY, nextFactorySlugs)
        .putString(TAB_ORDER, org.json.JSONArray(nextTabOrder).toString())
        .putString(BUNDLED_DECADES, org.json.JSONArray(nextBundledIds).toString())
        .putInt(ACTIVE, nextActive)
      // Entries, names and split numbers go; id_ keys remain, so the slot can still be matched by
      // id.
      deletions.forEach { index ->
        editor.remove("p$index").remove("name_$index").remove("split_number_$index")
      }
      editor.commit()
    }.getOrDefault(false)
    if (!persisted) return false
    deletions.forEach { index ->
      deletedIds.add(ids[index])
      sessionRadioRows.remove(index)
      lists[index].clear()
      names[index].value = ""
    }
    orderedTabIds.clear(); orderedTabIds.addAll(nextTabOrder)
    bundledDecadeIds.clear(); bundledDecadeIds.addAll(nextBundledIds)
    activeIndex = nextActive
    // Callback exceptions are swallowed.
    deletions.forEach { index -> runCatching { onPlaylistDeleted?.invoke("user:${ids[index]}") } }
    com.talvavel.breakmonster.BlackBox.log("SMART DELETE committed ${deletions.size} playlists after UNDO expired")
    return true
  }

  /**
   * Only the queue is protected here; slot 0 and WEB SAVES can be deleted through this method. The
   * tombstone, slug, tab order, bundled order and selection change in one commit before memory
   * follows.
   */
  @Synchronized
  fun delete(i: Int): Boolean {
    // The queue playlist can never be deleted.
    if (!isAvailable(i) || i == queueIndex) return false
    val localId = ids[i]
    val nextDeleted = (deletedIds + localId).toSet()
    val factorySlug = prefs.getString("factory_slug_$localId", null)
    // A bundled playlist's slug is tombstoned; others add nothing.
    val nextFactorySlugs = (prefs.getStringSet(DELETED_FACTORY, emptySet()) ?: emptySet()).toMutableSet().also { if (factorySlug != null) it.add(factorySlug) }
    val nextTabOrder = orderedTabIds.filter { it != localId }
    val nextBundledIds = bundledDecadeIds.filter { it != localId }
    val nextActive = if (activeIndex == i) queueIndex else activeIndex
    val persisted = prefs.edit()
      .remove("p$i").remove("name_$i").remove("split_number_$i")
      .putStringSet(DELETED, nextDeleted).putStringSet(DELETED_FACTORY, nextFactorySlugs).putString(TAB_ORDER, org.json.JSONArray(nextTabOrder).toString()).putString(BUNDLED_DECADES, org.json.JSONArray(nextBundledIds).toString()).putInt(ACTIVE, nextActive).commit()
    if (!persisted) return false
    deletedIds.add(localId); sessionRadioRows.remove(i)
    lists[i].clear(); names[i].value = ""
    orderedTabIds.clear(); orderedTabIds.addAll(nextTabOrder)
    bundledDecadeIds.clear(); bundledDecadeIds.addAll(nextBundledIds)
    activeIndex = nextActive
    // Exceptions from the callback reach the caller after the delete is already committed.
    onPlaylistDeleted?.invoke("user:$localId")
    return true
  }

  /**
   * Adds to the selected slot with addUri's defaults; returns false when the slot is unavailable
   * or already holds the entry.
   */
  fun add(item: BreakItem): Boolean = addUri(activeIndex, item.name, item.file.uri.toString(), item.isYoutube)

  /**
   * Only acts when slot 1 is available. An item matching by URI or by name ignoring case replaces
   * that entry in place; other items are appended. Replacements are built from name, URI and
   * YouTube flag only, so other fields of the old entry are not carried over. One save at the end
   * commits and notifies.
   */
  fun ensureBundledP1(items: List<BreakItem>) {
    if (!isAvailable(1)) return
    for (item in items) {
      val uri = item.file.uri.toString()
      val displayName = if (item.file.name.equals("BRAKE MONSTER WELCOME SONG.mp3", true)) "BRAKE MONSTER WELCOME SONG" else item.name
      val existing = lists[1].indexOfFirst { it.uri == uri || it.name.equals(displayName, true) }
      if (existing >= 0) {
        lists[1][existing] = BreakPlaylistEntry(displayName, uri, item.isYoutube)
      } else { lists[1].add(BreakPlaylistEntry(displayName, uri, item.isYoutube)) }
    }
    save(1)
  }

  /**
   * The entry list is taken on the calling thread; file reads then run on IO. A null videoId
   * matches any YouTube entry whose id cannot be read.
   */
  suspend fun hasYoutubeVideo(index: Int, videoId: String?): Boolean {
    val targetEntries = lists.getOrNull(index).orEmpty().filter { it.youtube }
    return withContext(Dispatchers.IO) {
      targetEntries.any { readYoutubeId(it.uri) == videoId }
    }
  }

  /**
   * Saves a search hit as a YouTube entry: the new entry goes right after the playing URI in the
   * target, or at the end, and the same item is taken out of the queue in the same commit when the
   * target is another slot.
   */
  @Synchronized
  fun saveSearchToPlaylist(index: Int, name: String, uri: String, videoId: String, playingUri: String?): SearchSaveResult {
    if (!isAvailable(index)) return SearchSaveResult.FAILED
    fun matches(entry: BreakPlaylistEntry) =
      entry.youtube && (entry.uri == uri || entry.videoId == videoId || (entry.videoId.isNullOrBlank() && sourceIdentity(entry.uri, true) == "yt:$videoId"))
    // A match is the same URI, the same video id, or, for entries without a stored id, an id read
    // from the file equal to videoId.
    val target = lists[index]
    val alreadyPresent = target.any(::matches)
    val nextTarget = target.toMutableList()
    if (!alreadyPresent) {
      val afterIndex = nextTarget.indexOfFirst { it.uri == playingUri }
      val entry = BreakPlaylistEntry(name, uri, true, sourceKind = "SEARCH_SAVE", videoId = videoId, sourceContext = "youtube-search")
      nextTarget.add(if (afterIndex >= 0) afterIndex + 1 else nextTarget.size, entry)
    }
    val queue = lists[queueIndex]
    // Example: saving to slot 2 while the queue holds two matching rows removes both from the
    // queue.
    val nextQueue = if (index == queueIndex) queue.toList() else queue.filterNot(::matches)
    val removeFromQueue = index != queueIndex && nextQueue.size != queue.size
    val editor = prefs.edit().putString("p$index", encodeEntries(nextTarget))
    if (removeFromQueue) editor.putString("p${queueIndex}", encodeEntries(nextQueue))
    // Nothing in memory changes unless the commit succeeds.
    if (!runCatching { editor.commit() }.getOrDefault(false)) return SearchSaveResult.FAILED
    target.clear(); target.addAll(nextTarget)
    if (removeFromQueue) { queue.clear(); queue.addAll(nextQueue) }
    // The target's callback fires only for a new entry.
    if (!alreadyPresent) onPlaylistChanged?.invoke(index)
    if (removeFromQueue) onPlaylistChanged?.invoke(queueIndex)
    return if (alreadyPresent) SearchSaveResult.ALREADY_PRESENT else SearchSaveResult.ADDED
  }

  /**
   * Appends one entry after committing it. The queue rejects an entry with the same source
   * identity, so the same video under another file is refused; other slots reject only the exact
   * URI. The video id is read from the file for YouTube entries.
   */
  @Synchronized
  fun addUri(
    i: Int,
    name: String,
    uri: String,
    youtube: Boolean,
    sourceKind: String = "EXISTING_SELECTION",
    sourcePlaylistIndex: Int = -1,
    sourceContext: String = "",
  ): Boolean {
    if (!isAvailable(i)) return false
    val target = lists[i]
    if (i == queueIndex && target.any { sourceIdentity(it.uri, it.youtube) == sourceIdentity(uri, youtube) }) return false
    if (target.any { it.uri == uri }) return false
    val entry = BreakPlaylistEntry(
      name, uri, youtube,
      sourceKind = sourceKind,
      sourcePlaylistIndex = sourcePlaylistIndex,
      videoId = if (youtube) readYoutubeId(uri) else null,
      sourceContext = sourceContext
    )
    val nextTarget = target.toList() + entry
    if (!runCatching { prefs.edit().putString("p$i", encodeEntries(nextTarget)).commit() }.getOrDefault(false)) return false
    target.add(entry); onPlaylistChanged?.invoke(i); onPlaylistEntryAdded?.invoke(i)
    return true
  }

    /**
     * Adds or removes an entry in the queue and returns true when the queue ends in the requested
     * state; a request already met returns true without writing. Matching is by URI or, when the
     * entry has one, by video id. The commit runs on IO and memory changes only after it succeeds.
     */
    suspend fun setStarQueueEntry(
        entry: BreakPlaylistEntry,
        shouldAdd: Boolean,
        currentTrackUri: String?,
        sessionActive: Boolean
    ): Boolean {
        val index = queueIndex
        if (!isAvailable(index)) return false
        val current = lists[index]
        val contained = current.any { it.uri == entry.uri || (entry.videoId != null && it.videoId == entry.videoId) }
        if (contained == shouldAdd) return true
        val updated = current.toMutableList()
        if (shouldAdd) {
            updated.add(entry)
            // The entry is appended first so the policy sees the final list; it is moved only when
            // the policy returns an in-range index other than the last.
            val insertionIndex = TeraQueuePolicy.starInsertionIndex(updated.map { it.uri }, currentTrackUri, sessionActive, entry.uri)
            if (insertionIndex in 0 until updated.size && insertionIndex != updated.lastIndex) {
                val addedEntry = updated.removeAt(updated.lastIndex)
                updated.add(insertionIndex, addedEntry)
            }
        } else {
            // Removal drops every row matching by URI or video id.
            val target = updated.filterNot { it.uri == entry.uri || (entry.videoId != null && it.videoId == entry.videoId) }
            updated.clear()
            updated.addAll(target)
        }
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

    /**
     * Entries already in the slot and repeats within the batch are skipped: the queue compares
     * source identities, other slots compare URIs. Example: a queue holding video abc, given two
     * abc entries and one new entry, gains only the new one. An empty or all-duplicate batch
     * returns true without writing.
     */
    suspend fun addEntries(index: Int, entries: List<BreakPlaylistEntry>): Boolean {
        if (!isAvailable(index)) return false
        if (entries.isEmpty()) return true
        val queueSourceIds = if (index == queueIndex) {
            lists[index].mapTo(HashSet()) { sourceIdentity(it.uri, it.youtube) }
        } else {
            lists[index].mapTo(HashSet()) { it.uri }
        }
        // HashSet.add returns false for a key already seen, which filters both kinds of duplicate
        // in one pass.
        val uniqueEntries = entries.filter { queueSourceIds.add(if (index == queueIndex) sourceIdentity(it.uri, it.youtube) else it.uri) }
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

    /**
     * The URI is treated as YouTube: when its file yields an id the match is by that id, otherwise
     * by the raw URI.
     */
    fun isInQueue(uri: String): Boolean {
        val identity = sourceIdentity(uri, youtube = true)
        return lists.getOrElse(queueIndex) { emptyList<BreakPlaylistEntry>() }.any { sourceIdentity(it.uri, it.youtube) == identity }
    }

    // Returns true only when the entry was added to the queue.
    fun toggleQueueEntry(entry: BreakPlaylistEntry): Boolean {
        // Removes the first queue row with the same source identity, or appends the entry, filling
        // in its video id from the file when it has none; each path commits before the live queue
        // changes.
        val index = queueIndex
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
            // A removal reports false, as does a failed commit.
            return false
        }
        updated.add(
            entry.copy(
                sourcePlaylistIndex = entry.sourcePlaylistIndex,
                videoId = entry.videoId ?: if (entry.youtube) readYoutubeId(entry.uri) else null
            )
        )
        val saved = runCatching { prefs.edit().putString("p$index", encodeEntries(updated)).commit() }.getOrDefault(false)
        if (!saved) return false
        queue.add(updated.last())
        onPlaylistChanged?.invoke(index)
        onPlaylistEntryAdded?.invoke(index)
        return true
    }

    /**
     * Moves a queue row that came from a search save into another slot. The destination must not
     * hold the URI already; both lists are written in one commit.
     */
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
        // Session radio rows for the queue are forgotten too, so a later save does not bring them
        // back.
        sessionRadioRows.remove(queueIndex)
        onPlaylistChanged?.invoke(queueIndex)
        return true
    }

    /**
     * Reads the entry file, so it does blocking I/O on the calling thread.
     */
    internal fun youtubeIdForUri(uri: String): String? = readYoutubeId(uri)

    /**
     * Example: a YouTube URI whose file decodes to id abc gives "yt:abc"; a non-YouTube URI, or
     * one whose id cannot be read, gives "uri:<uri>". Results are cached per flag and URI, so a
     * file is read at most once until restoreBackup clears the cache.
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

    /**
     * Copies the queue into a new slot and leaves the queue and the selection as they are. Returns
     * null for a blank or already shown name, an empty queue or a failed commit. No callback
     * fires.
     */
    @Synchronized
    fun saveQueueAsPlaylist(name: String): Int? {
        val safeName = name.trim().take(24)
        if (safeName.isBlank()) return null
        if (availableIndices().any { displayName(it).equals(safeName, ignoreCase = true) }) return null
        val queue = lists.getOrNull(queueIndex).orEmpty().toList()
        if (queue.isEmpty()) return null
        // The copy is appended as the last slot.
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

    /**
     * Moves the queue into a new slot: the new playlist and an emptied queue go in one commit,
     * then the new slot is selected. Returns null for a blank or already shown name, an empty
     * queue or a failed commit.
     */
    @Synchronized
    fun exportQueue(name: String): Int? {
        val safeName = if (name == welcomeTitle) name else name.trim().take(24)
        if (safeName.isBlank()) return null
        if (availableIndices().any { displayName(it).equals(safeName, ignoreCase = true) }) return null
        val queue = lists.getOrNull(queueIndex) ?: return null
        if (queue.isEmpty()) return null
        val target = lists.size
        val items = queue.toList()
        val entries = encodeEntries(items)
        val playlistId = UUID.randomUUID().toString()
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
        sessionRadioRows.remove(queueIndex)
        onPlaylistChanged?.invoke(queueIndex)
        activeIndex = target
        // The selection is written with apply, after the main commit.
        prefs.edit().putInt("active", target).apply()
        return target
    }

    /**
     * Adds a YouTube reference unless the exact URI is present. Older entries with the same name
     * ignoring case and the same id, or no readable id, but another URI are removed first.
     * Example: an old file for abc named Song is replaced by a new file for abc named Song.
     * Returns true only when the entry was appended.
     */
    fun addImportedYoutube(playlist: Int, name: String, uri: String): Boolean {
        if (!isAvailable(playlist)) return false
        val youtubeId = readYoutubeId(uri) ?: return false
        val list = lists[playlist]
        val hasExact = list.any { it.uri == uri }
        val obsolete = list.filter { old ->
            old.youtube && old.name.equals(name, ignoreCase = true) && old.uri != uri &&
                (readYoutubeId(old.uri) ?: youtubeId) == youtubeId
        }.map { it.uri }.toSet()
        // Obsolete entries are removed in memory before saving, so save commits both changes
        // together.
        if (obsolete.isNotEmpty()) list.removeAll { it.uri in obsolete }
        if (hasExact) {
            // With the exact URI already present, storage is only rewritten when stale entries
            // were removed.
            if (obsolete.isNotEmpty()) save(playlist)
            return false
        }
        list.add(BreakPlaylistEntry(name, uri, true))
        save(playlist)
        return true
    }

    /**
     * A file URI is read only when it names a regular file; any other scheme goes through the
     * ContentResolver. Any exception, including one from BmqCodec.decode, gives null.
     */
    internal fun readYoutubeId(value: String): String? = runCatching {
        val uri = Uri.parse(value)
        val text = if (uri.scheme == "file") {
            java.io.File(uri.path.orEmpty()).takeIf { it.isFile }?.readText()
        } else context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
        BmqCodec.decode(text.orEmpty())
    }.getOrNull()

    /**
     * Renames the first entry with the URI, trimmed and cut to 120 characters; a blank name is
     * rejected.
     */
    fun renameEntry(playlist: Int, uri: String, newName: String): Boolean {
        if (!isAvailable(playlist) || newName.isBlank()) return false
        val list = lists[playlist]
        val index = list.indexOfFirst { it.uri == uri }
        if (index < 0) return false
        list[index] = list[index].copy(name = newName.trim().take(120))
        save(playlist)
        return true
    }

    /**
     * Returns how many entries moved. Radio rows never move, and entries the destination already
     * holds stay in the source. Example: moving {a, b} into a slot that already holds a moves only
     * b. Both lists are written in one commit.
     */
    fun moveEntriesTo(source: Int, destination: Int, uris: Set<String>): Int {
        if (!isAvailable(source) || !isAvailable(destination) || source == destination || uris.isEmpty()) return 0
        val sourceList = lists[source]
        val destinationList = lists[destination]
        val existing = destinationList.mapTo(HashSet()) {
            if (destination == queueIndex) sourceIdentity(it.uri, it.youtube) else it.uri
        }
        val movedBase = sourceList.filter {
            it.uri in uris && !it.isRadioStation() && existing.add(if (destination == queueIndex) sourceIdentity(it.uri, it.youtube) else it.uri)
        }
        if (movedBase.isEmpty()) return 0
        val newDestination = destinationList + movedBase
        val movedUris = movedBase.mapTo(HashSet()) { it.uri }
        // Only the entries actually moved leave the source.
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

    /** Moves the entry with [uri] to another playlist, unless the destination already holds it. */
    fun moveEntryTo(source: Int, destination: Int, uri: String): Boolean {
        // Refuses a destination that holds the URI, or the queue when it holds the same source
        // identity.
        if (!isAvailable(source) || !isAvailable(destination) || source == destination) return false
        val entry = lists[source].firstOrNull { it.uri == uri } ?: return false
        val selectedIdentities = sourceIdentity(entry.uri, entry.youtube)
        if (lists[destination].any { existing ->
                existing.uri == uri ||
                    (destination == queueIndex &&
                        sourceIdentity(existing.uri, existing.youtube) == selectedIdentities)
            }
        ) {
            return false
        }

        // Between ordinary slots the destination is saved before the source, so a failed second
        // save leaves the entry in both rather than in neither; save throws on a failed commit.
        if (source != queueIndex && destination != queueIndex) {
            lists[destination].add(entry)
            save(destination)
            lists[source].removeAll { it.uri == uri }
            save(source)
            return true
        }

        // Moves involving the queue write both lists in one commit and change memory only after
        // it.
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

    /**
     * Removes by position. The range check does not test availability, but save skips unavailable
     * slots.
     */
    fun remove(i: Int, index: Int) {
        if (i !in lists.indices || index !in lists[i].indices) return
        val removed = lists[i].removeAt(index)
        // The session record goes first so save does not append the radio row again.
        forgetSessionRadio(i, listOf(removed.uri))
        save(i)
    }

    /**
     * Session radio records for the URIs are forgotten even when nothing is removed. The queue is
     * committed before memory changes; other slots change in memory and then save, which throws on
     * a failed commit.
     */
    fun removeUris(i: Int, uris: Set<String>) {
        if (!isAvailable(i) || uris.isEmpty()) return
        val current = lists[i]
        forgetSessionRadio(i, uris)
        val next = current.filterNot { it.uri in uris }
        if (next.size == current.size) return
        if (i == queueIndex) {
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

    /**
     * to is the position after removal. Example: moving 0 to 2 in [a, b, c] gives [b, c, a].
     * Out-of-range or equal indices do nothing.
     */
    fun move(i: Int, from: Int, to: Int) {
        if (!isAvailable(i)) return
        val m = lists[i]
        if (from !in m.indices || to !in m.indices || from == to) return
        val item = m.removeAt(from)
        m.add(to, item)
        save(i)
    }

    /** Moves the entry with [movingUri] to just before or after the entry with [targetUri]. */
    fun moveRelative(i: Int, movingUri: String, targetUri: String, after: Boolean): Boolean {
        // Example: in [a, b, c, d], moving a after c removes a to get [b, c, d], finds c at 1 and
        // inserts at 2, giving [b, c, a, d].
        if (!isAvailable(i) || movingUri == targetUri) return false
        val current = lists[i]
        val from = current.indexOfFirst { it.uri == movingUri }
        val anchor = current.indexOfFirst { it.uri == targetUri }
        if (from < 0 || anchor < 0) return false
        val next = current.toMutableList()
        val moving = next.removeAt(from)
        // The anchor is found again after the removal because removing an earlier row shifts it
        // down by one.
        val target = next.indexOfFirst { it.uri == targetUri }
        if (target < 0) return false
        next.add((target + if (after) 1 else 0).coerceIn(0, next.size), moving)
        // The queue is committed before memory changes; other slots change first and then save.
        if (i == queueIndex) {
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
        // Example moving up: in [a, b, c] with {b, c}, b swaps with a to give [b, a, c], then c
        // swaps with a to give [b, c, a]. A selected row at the edge, or one behind a selected row
        // that cannot move, stays.
        if (!isAvailable(i) || uris.isEmpty() || direction == 0) return false
        val entries = lists[i]
        var moved = false
        if (direction < 0) {
            for (index in 1 until entries.size) {
                if (entries[index].uri in uris && entries[index - 1].uri !in uris) {
                    val held = entries[index - 1]
                    entries[index - 1] = entries[index]
                    entries[index] = held
                    moved = true
                }
            }
        } else {
            // Moving down scans from the end so a selected block shifts as a whole.
            for (index in entries.size - 2 downTo 0) {
                if (entries[index].uri in uris && entries[index + 1].uri !in uris) {
                    val held = entries[index + 1]
                    entries[index + 1] = entries[index]
                    entries[index] = held
                    moved = true
                }
            }
        }
        // Rows were swapped in the live list before this save.
        if (moved) save(i)
        return moved
    }

    /**
     * Every preference is copied with a type tag, whatever the scope; a value of another type
     * throws. Playlists come from memory through encode, so radio rows are left out. Without a
     * selection every slot, deleted ones included, is exported; a selection must be non-empty and
     * all available, or require throws.
     */
    fun backupSnapshot(selectedIndices: Set<Int>? = null): JSONObject {
        val settings = JSONArray()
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
            require(selectedIndices.isNotEmpty() && selectedIndices.all(::isAvailable))
            selectedIndices
        } else {
            lists.indices.toSet()
        }
        lists.indices.filter { index -> selected.contains(index) }.forEach { index ->
            playlists.put(
                JSONObject()
                    .put("id", ids[index])
                    .put("name", names[index].value)
                    .put("entries", JSONArray(encode(index))),
            )
        }
        // The radio favorites and country pins come from their own stores.
        return JSONObject()
            .put("scope", if (selectedIndices == null) "all" else "playlists")
            .put("settings", settings)
            .put("playlists", playlists)
            .put("radioFavorites", RadioFavoritesStore.shared(context).toJson())
            .put("radioCountryPins", RadioCountryPinsStore.shared(context).toJson())
            .put("active", activeIndex)
            .put("tabOrder", JSONArray(orderedTabIds.toList()))
            .put("decadeIds", JSONArray(bundledDecadeIds.toList()))
            .put("webSavesId", webSavesId)
    }

    /**
     * Appends the chosen playlists from root to a snapshot of the current state and restores that
     * through restoreBackup, which replaces all stored playlists in one commit. Each import gets a
     * fresh id and a name unused among shown slots, ignoring case. Example: "Road" beside an
     * existing "Road" becomes "Road (2)". Returns the slot of the first import, which becomes
     * active.
     */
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
            // The same id twice in the backup fails.
            require(importedIds.add(importedId)) { "Duplicate playlist identity" }
            val baseName = source.getString("name").trim().ifBlank { "Imported playlist" }
            var name = baseName
            var suffix = 2
            while (!usedNames.add(name.lowercase(Locale.ROOT))) name = "$baseName ($suffix)".also { suffix++ }
            val freshId = UUID.randomUUID().toString()
            val playlist = JSONObject(source.toString()).put("id", freshId).put("name", name)
            // The first import's slot equals the snapshot's playlist count before it is appended.
            if (activeSlot < 0) activeSlot = restoredPlaylists.length()
            restoredPlaylists.put(playlist)
            restoredOrder.put(freshId)
        }
        // Every selected id must have been found in the backup.
        require(importedIds == selectedIds && activeSlot >= 0) { "Playlist missing from backup" }
        current.put("active", activeSlot)
        restoreBackup(current)
        return activeSlot
    }

    /**
     * Inserts a radio row that is not written to storage and records it as a session row for the
     * slot, so later saves append it again if it is missing. An existing row for the same stream
     * is removed first. An unavailable slot fails require. No change callback fires.
     */
    fun addTemporaryRadio(station: RadioStation, targetIndex: Int = queueIndex): BreakPlaylistEntry {
        require(isAvailable(targetIndex))
        val list = lists[targetIndex]
        val entry = BreakPlaylistEntry(
            name = station.name,
            uri = station.url,
            youtube = false,
            sourceKind = "RADIO_TEMP",
            sourceContext = station.stationUuid,
        )
        val existing = list.indexOfFirst { it.uri == station.url }
        if (existing >= 0) list.removeAt(existing)
        // Insert right after the currently playing track, or at the end.
        val trackUri = BreakPlaybackService.snapshot.trackUri
        // Placed after the row the player reports as current; with none found, at the end.
        val playing = list.indexOfFirst { it.uri == trackUri }
        list.add(if (playing >= 0) playing + 1 else list.size, entry)
        sessionRadioRows.getOrPut(targetIndex) { LinkedHashMap() }[entry.uri] = entry
        return entry
    }

    /**
     * Missing entries are skipped; file URIs wrap a File, others a single-document URI, and
     * entries that fail to resolve are dropped. Radio rows are handed over as non-YouTube items
     * with a fixed stream name.
     */
    fun resolve(i: Int): List<BreakItem> {
        val entries = (if (isAvailable(i)) lists.getOrNull(i) else null) ?: emptyList()
        return entries
            .filter { !it.missing }
            .mapNotNull { entry ->
                runCatching {
                    val uri = Uri.parse(entry.uri)
                    val file =
                        if (uri.scheme == "file") DocumentFile.fromFile(File(uri.path ?: ""))
                        else DocumentFile.fromSingleUri(context, uri)
                    file?.let {
                        if (entry.isRadioStation()) BreakItem(it, entry.name, false, "stream.bmr")
                        else BreakItem(it, entry.name, entry.youtube)
                    }
                }.getOrNull()
            }
    }

    /**
     * Saves every slot, changed or not; save skips deleted slots, but each other slot commits and
     * fires its callback.
     */
    fun removeMedia(uri: String) {
        for (i in lists.indices) {
            lists[i].removeAll { it.uri == uri }
            save(i)
        }
    }

    /**
     * Only slots that held the URI are saved.
     */
    fun renameMedia(uri: String, name: String) {
        for (i in lists.indices) {
            var changed = false
            for (j in lists[i].indices) {
                if (lists[i][j].uri == uri) {
                    lists[i][j] = lists[i][j].copy(name = name)
                    changed = true
                }
            }
            if (changed) save(i)
        }
    }

    /**
     * Entries are appended one at a time, so malformed JSON stops loading at the first unreadable
     * entry and keeps those before it; nothing is thrown.
     */
    private fun load(i: Int) {
        runCatching {
            val a = JSONArray(prefs.getString("p$i", "[]"))
            repeat(a.length()) { j ->
                val o = a.getJSONObject(j)
                lists[i].add(
                    BreakPlaylistEntry(
                        name = o.getString("name"),
                        uri = o.getString("uri"),
                        youtube = o.optBoolean("yt"),
                        missing = o.optBoolean("missing", false),
                        sourceKind = o.optString("sourceKind", "EXISTING_SELECTION"),
                        sourcePlaylistIndex = o.optInt("sourcePlaylistIndex", -1),
                        videoId = o.optString("videoId").ifBlank { null },
                        sourceContext = o.optString("sourceContext", ""),
                    )
                )
            }
        }
    }

    private fun encode(i: Int) = encodeEntries(lists[i])

    /**
     * Radio rows are never encoded. A null videoId leaves the key out, which load reads back as
     * null.
     */
    private fun encodeEntries(entries: List<BreakPlaylistEntry>): String {
        val a = JSONArray()
        entries
            .filter { !it.isRadioStation() }
            .forEach {
                a.put(
                    JSONObject()
                        .put("name", it.name)
                        .put("uri", it.uri)
                        .put("yt", it.youtube)
                        .put("missing", it.missing)
                        .put("sourceKind", it.sourceKind)
                        .put("sourcePlaylistIndex", it.sourcePlaylistIndex)
                        .put("videoId", it.videoId)
                        .put("sourceContext", it.sourceContext),
                )
            }
        return a.toString()
    }

    /**
     * Deleted slots are never written. Session radio rows are put back into the list before
     * encoding; a failed commit throws IllegalStateException.
     */
    private fun save(i: Int) {
        if (!isAvailable(i)) return
        reconcileSessionRadio(i)
        // Commit before notifying listeners of the change.
        check(prefs.edit().putString("p$i", encode(i)).commit()) {
            "Could not persist playlist song order"
        }
        onPlaylistChanged?.invoke(i)
    }

    fun welcomePlaylistIndex(): Int = 0
    /**
     * Fixed at 5, right after the four personal slots.
     */
    val queueIndex: Int get() = 5

    /**
     * Replaces all stored playlists and settings from a backup object. Every playlist is parsed
     * and checked before storage is touched; then storage is cleared and rewritten in one commit,
     * so a parse error or failed commit leaves the old state in place.
     */
    fun restoreBackup(root: JSONObject) {
        // This local lists shadows the field; the field is reached through this.lists below.
        val lists = root.getJSONArray("playlists")
        fun encodedEntry(entry: JSONObject): BreakPlaylistEntry =
            BreakPlaylistEntry(
                name = entry.getString("name"),
                uri = entry.getString("uri"),
                youtube = entry.optBoolean("yt"),
                missing = entry.optBoolean("missing"),
                sourceKind = entry.optString("sourceKind", "EXISTING_SELECTION"),
                sourcePlaylistIndex = entry.optInt("sourcePlaylistIndex", -1),
                videoId = entry.optString("videoId").takeIf { it.isNotBlank() },
                sourceContext = entry.optString("sourceContext", ""),
            )
        val validatedIds = (0 until lists.length()).map { lists.getJSONObject(it).getString("id") }
        // Duplicate playlist ids are rejected before anything is written.
        require(validatedIds.distinct().size == validatedIds.size) { "Duplicate playlist identities" }
        val validatedLists = (0 until lists.length()).map { list ->
            val entries = lists.getJSONObject(list).getJSONArray("entries")
            (0 until entries.length()).map { entry -> encodedEntry(entries.getJSONObject(entry)) }
        }
        val order = root.getJSONArray("tabOrder")
        val decades = root.getJSONArray("decadeIds")
        val stagedTabOrder = (0 until order.length()).map { order.getString(it) }
        val stagedDecades = (0 until decades.length()).map { decades.getString(it) }
        val stagedWebSaves = root.getString("webSavesId")
        // Clamped into the restored range; an empty playlists array makes coerceIn throw here,
        // before anything is written.
        val validatedActive = root.getInt("active").coerceIn(0, lists.length() - 1)
        val settings = root.getJSONArray("settings")
        // clear() drops every current key; the backup's settings bring back each stored key, and
        // the slot and pointer keys are then written over them.
        val transaction = prefs.edit().clear()
        for (i in 0 until settings.length()) {
            val entry = settings.getJSONObject(i)
            val key = entry.getString("key")
            when (entry.getString("type")) {
                "boolean" -> transaction.putBoolean(key, entry.getBoolean("value"))
                "int" -> transaction.putInt(key, entry.getInt("value"))
                "long" -> transaction.putLong(key, entry.getLong("value"))
                "float" -> transaction.putFloat(key, entry.getDouble("value").toFloat())
                "string" -> transaction.putString(key, entry.getString("value"))
                "set" -> {
                    val array = entry.getJSONArray("value")
                    transaction.putStringSet(key, (0 until array.length()).map { array.getString(it) }.toSet())
                }
                else -> error("Unsupported backup setting")
            }
        }
        // Slot i of the backup becomes slot i here, with its id and name as stored.
        for (i in validatedLists.indices) {
            transaction
                .putString("id_$i", validatedIds[i])
                .putString("name_$i", lists.getJSONObject(i).getString("name"))
                .putString("p$i", encodeEntries(validatedLists[i]))
        }
        transaction
            .putInt("count", lists.length())
            .putInt("active", validatedActive)
            .putString("playlist_tab_order_v1", JSONArray(stagedTabOrder).toString())
            .putString("bundled_decades_ids_v1", JSONArray(stagedDecades).toString())
            .putString("web_saves_id_v1", stagedWebSaves)
        check(transaction.commit()) { "Could not save restored playlists" }

        // Memory is rebuilt only after the commit succeeds; session radio rows are dropped with
        // the old slots.
        this.ids.clear()
        this.ids += validatedIds
        this.sessionRadioRows.clear()
        this.names.clear()
        this.lists.clear()
        for (i in validatedLists.indices) {
            this.names += mutableStateOf(lists.getJSONObject(i).getString("name"))
            this.lists += mutableStateListOf<BreakPlaylistEntry>().apply { addAll(validatedLists[i]) }
        }
        orderedTabIds.clear(); orderedTabIds += stagedTabOrder
        bundledDecadeIds.clear(); bundledDecadeIds += stagedDecades
        webSavesId = stagedWebSaves
        identityCache.clear()
        // Reload the deleted-playlist ids from the restored settings.
        deletedIds.clear()
        // Tombstones come from the restored settings, since the backup keeps them only there.
        deletedIds += prefs.getStringSet("deleted_playlist_ids_v1", emptySet()).orEmpty()
        // Fall back to the queue playlist when the restored active slot is unavailable.
        activeIndex = if (isAvailable(validatedActive)) validatedActive else queueIndex
        // Radio favorites and country pins are restored by their own stores when present.
        root.optJSONArray("radioFavorites")?.let {
            RadioFavoritesStore.shared(context).restore(it)
        }
        root.optJSONArray("radioCountryPins")?.let {
            RadioCountryPinsStore.shared(context).restore(it)
        }
    }
}
