package com.talvavel.breakmonster

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.util.UUID
import org.json.JSONArray

/**
 * Persisted playlist store.
 */
class BreakPlaylistStore(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("break-playlists-v1", Context.MODE_PRIVATE)

    private val lists = mutableStateListOf<MutableList<BreakPlaylistEntry>>()
    private val names = mutableStateListOf<MutableState<String>>()
    private val ids = mutableStateListOf<String>()
    private var webSavesId: String? = null
    private val orderedTabIds = mutableStateListOf<String>()
    private val bundledDecadeIds = mutableStateListOf<String>()

    companion object {
        @Volatile
        private var sharedStore: BreakPlaylistStore? = null

        // Double-checked creation keeps a single instance per process. The application context is
        // stored so that no Activity is held for the life of the store.
        fun shared(context: Context): BreakPlaylistStore =
            sharedStore ?: synchronized(this) {
                sharedStore ?: BreakPlaylistStore(context.applicationContext).also { sharedStore = it }
            }
    }

    private fun seedInitialQueueWelcomeOnce() {
        if (prefs.getBoolean("queue_initial_welcome_seeded_v1", false)) return
        if (lists[queueIndex].isEmpty()) {
            val welcome = File(context.filesDir, "brakemonster_media/BRAKE MONSTER WELCOME SONG.mp3")
            if (welcome.isFile) {
                val entry = BreakPlaylistEntry(
                    title = "BRAKE MONSTER WELCOME SONG",
                    uri = Uri.fromFile(welcome).toString(),
                    isWeb = false,
                    sourceKey = "BUNDLED_WELCOME"
                )
                // The entry is committed before it is added in memory, so a failed write throws
                // without leaving an unsaved QUEUE item.
                val saved = prefs.edit().putString("p$queueIndex", encodeEntries(listOf(entry))).commit()
                if (!saved) error("Could not seed initial QUEUE")
                lists[queueIndex].add(entry)
            }
        }
        // The flag is set even when the QUEUE already had items or the file was absent, so seeding
        // is tried only once.
        if (!prefs.edit().putBoolean("queue_initial_welcome_seeded_v1", true).commit()) {
            error("Could not persist initial QUEUE state")
        }
    }

    private fun seedWelcomePlaylistOnce() {
        if (!isAvailable(0) || prefs.getBoolean("welcome_playlist_seeded_v2", false)) return
        val files = runCatching { context.assets.list("talvavel_welcome/yt")?.toList().orEmpty() }
            .getOrDefault(emptyList())
            .filter { it.endsWith(".yt", ignoreCase = true) }
            .sorted()
        if (files.isEmpty()) return

        val dir = File(context.filesDir, "user_playlists/talvavel_welcome").apply { mkdirs() }
        // Each bundled reference is read on its own so one unreadable asset does not drop the rest.
        val records = files.mapNotNull { file ->
            runCatching {
                val reference = context.assets.open("talvavel_welcome/yt/$file")
                    .bufferedReader().use { it.readText().trim() }
                val title = if (file.equals("Talvavel dad - Brake monster.yt", ignoreCase = true)) {
                    "WELCOME SONG  🦖🦖🦖 TALVAVEL DAD - BRAKE MONSTER  🦕🦕🦕"
                } else file.removeSuffix(".yt")
                title to reference
            }.getOrNull()
        }
        val entries = records.mapNotNull { (title, payload) ->
            val expectedId = BmqCodec.extractId(payload) ?: return@mapNotNull null
            runCatching {
                val filename = if (title.startsWith("WELCOME SONG")) "WELCOME SONG.bmq"
                else title.replace(Regex("[^a-zA-Z0-9 _-]"), "_").take(95) + ".bmq"
                val file = File(dir, filename)
                val existingId = if (file.isFile) runCatching {
                    BmqCodec.extractId(BmqCodec.readReference(context, Uri.fromFile(file)))
                }.getOrNull() else null
                // The file is rewritten only when its stored id differs from the bundled one,
                // which also repairs files that are missing or unreadable.
                if (existingId != expectedId) {
                    BmqCodec.atomicWrite(file, BmqCodec.encode(payload))
                }
                BreakPlaylistEntry(
                    title = title,
                    uri = Uri.fromFile(file).toString(),
                    isWeb = true,
                    sourceKey = "BUNDLED_WELCOME",
                    itemId = expectedId
                )
            }.getOrNull()
        }
        if (entries.isEmpty()) return
        // Bundled entries never replace existing items in playlist 0, but the flag is still set so
        // they are not offered again.
        if (lists[0].isEmpty()) {
            lists[0].addAll(entries)
            save(0)
        }
        prefs.edit().putBoolean("welcome_playlist_seeded_v2", true).commit()
    }

    private fun ensureWebSavesPlaylist() {
        if (webSavesId in ids) return
        val prior = activeIndex
        val index = lists.size
        val id = UUID.randomUUID().toString()
        // All keys go in one commit, and the in-memory lists change only after it succeeds. The
        // new playlist is appended at index lists.size.
        val saved = prefs.edit()
            .putString("id_$index", id)
            .putString("name_$index", "WEB SAVES")
            .putString("p$index", "[]")
            .putString("web_saves_id_v1", id)
            .putInt("count", index + 1)
            .putInt("active", prior)
            .commit()
        if (!saved) error("Could not initialize WEB SAVES")
        ids.add(id)
        lists.add(mutableStateListOf())
        names.add(mutableStateOf("WEB SAVES"))
        webSavesId = id
        BlackBox.log("WEB SAVES created at stable index=$index")
    }

    /**
     * This is -1 when no WEB SAVES id is set or the id is not among the known ids.
     */
    val webSavesIndex: Int get() = ids.indexOf(webSavesId)
    fun playlistTabIndices(): List<Int> {
        val playlists = listOf(0).filter { isAvailable(it) }
        val decades = (1..4).filter { it < lists.size && it !in playlists }
        val bundledDecades = bundledDecadeIds.mapNotNull { ids.indexOf(it).takeIf { index ->
            index > queueIndex && index >= 0 && index < lists.size && index !in playlists
        } }.distinct()
        val pinned = (playlists + decades + bundledDecades + listOf(queueIndex, webSavesIndex)).toSet()
        val movable = (decades + bundledDecades + lists.indices.filterNot(pinned::contains))
        // Saved order is kept only for ids that are still movable. Movable tabs that were never
        // ordered follow after them.
        val storedMovable = orderedTabIds.mapNotNull { id -> ids.indexOf(id).takeIf(movable::contains) }.distinct()
        return (playlists + storedMovable + movable.filterNot(storedMovable::contains)).filter { isAvailable(it) }
    }

    @Synchronized
    fun saveTabOrder(candidate: List<Int>): Boolean {
        val pinned = listOf(0).filter { isAvailable(it) }
        val expected = playlistTabIndices()
        // The candidate is accepted only as a duplicate-free permutation of the current tabs that
        // starts with the pinned ones.
        if (candidate.take(pinned.size) != pinned || candidate.size != expected.size ||
            candidate.toSet() != expected.toSet() || candidate.distinct().size != candidate.size) return false
        // Ids are stored instead of indices so the order survives playlists shifting position.
        val ids = candidate.drop(pinned.size).map { ids[it] }
        if (!prefs.edit().putString("playlist_tab_order_v1", JSONArray(ids).toString()).commit()) return false
        orderedTabIds.clear()
        orderedTabIds.addAll(ids)
        return true
    }

    fun userPlaylistTabIndices(): List<Int> = playlistTabIndices().filter { index ->
        isAvailable(index) && index != 0 && index != queueIndex && index != webSavesIndex &&
            ids.getOrNull(index)?.let { it !in bundledDecadeIds && prefs.getString("factory_slug_$it", null).isNullOrBlank() } == true
    }

    fun isPinnedTab(index: Int): Boolean = index == 0 || index == webSavesIndex
}
