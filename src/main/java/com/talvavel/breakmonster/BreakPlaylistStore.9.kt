package com.talvavel.breakmonster

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.documentfile.provider.DocumentFile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class BreakPlaylistStore {
    private var onPlaylistChanged: ((Int) -> Unit)? = null
    private val context: Context
    private val prefs: SharedPreferences
    // Temporary radio rows per playlist; radio entries are never written to prefs.
    private val sessionRadioRows = mutableMapOf<Int, LinkedHashMap<String, BreakPlaylistEntry>>()
    private val lists: SnapshotStateList<MutableList<BreakPlaylistEntry>> = mutableStateListOf()
    private val names: SnapshotStateList<MutableState<String>> = mutableStateListOf()
    private val ids = mutableStateListOf<String>()
    private var webSavesId: String
    private val orderedTabIds = mutableStateListOf<String>()
    private val bundledDecadeIds = mutableStateListOf<String>()
    private val deletedIds = mutableStateListOf<String>()
    private val identityCache = mutableMapOf<String, String>()

    fun resolve(i: Int): List<BreakItem> {
        // An unavailable or out-of-range index resolves to an empty list.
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
                        // Radio rows never carry the youtube flag.
                        if (entry.isRadioStation) BreakItem(it, entry.name, false, "stream.bmr")
                        else BreakItem(it, entry.name, entry.youtube)
                    }
                }.getOrNull()
            }
    }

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
        // An existing row for this URL is removed first, so the station is moved rather than
        // duplicated. Because removal happens before the playing index is found, the insert
        // position stays correct. If the station was itself the playing track, it is appended at
        // the end.
        val existing = list.indexOfFirst { it.uri == station.url }
        if (existing >= 0) list.removeAt(existing)
        // Insert right after the currently playing track, or at the end.
        val trackUri = BreakPlaybackService.snapshot.trackUri
        val playing = list.indexOfFirst { it.uri == trackUri }
        list.add(if (playing >= 0) playing + 1 else list.size, entry)
        // Keyed by URI, so re-adding the same station replaces its session row.
        sessionRadioRows.getOrPut(targetIndex) { LinkedHashMap() }[entry.uri] = entry
        return entry
    }

    fun removeMedia(uri: String) {
        for (i in lists.indices) {
            lists[i].removeAll { it.uri == uri }
            // Saves every list whether or not a row matched. save() skips unavailable indices.
            save(i)
        }
    }

    fun renameMedia(uri: String, name: String) {
        for (i in lists.indices) {
            var changed = false
            for (j in lists[i].indices) {
                if (lists[i][j].uri == uri) {
                    // The element is swapped for a copy instead of being mutated, so list
                    // observers see the change.
                    lists[i][j] = lists[i][j].copy(name = name)
                    changed = true
                }
            }
            if (changed) save(i)
        }
    }

    private fun load(i: Int) {
        // A corrupt entry stops loading at that point, and entries already added stay in the list.
        // A missing key loads as an empty list.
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

    private fun encodeEntries(entries: List<BreakPlaylistEntry>): String {
        val a = JSONArray()
        // Radio rows are dropped here, so they never reach prefs.
        entries
            .filter { !it.isRadioStation }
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
    val queueIndex: Int get() = 5

    companion object {
        @Volatile private var sharedStore: BreakPlaylistStore? = null
        fun shared(context: Context): BreakPlaylistStore =
            sharedStore ?: synchronized(this) {
                sharedStore ?: BreakPlaylistStore(context.applicationContext).also { sharedStore = it }
            }
    }

    fun restoreBackup(root: JSONObject) {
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
        // Clamps the stored active slot into range, e.g. active 9 with 4 playlists becomes 3. An
        // empty playlists array makes the range 0..-1 empty, so coerceIn throws before anything is
        // written.
        val validatedActive = root.getInt("active").coerceIn(0, lists.length() - 1)
        val settings = root.getJSONArray("settings")
        // Every read and check above runs before this editor exists, so a malformed backup throws
        // with prefs untouched. clear() is applied before the puts at commit, so old keys not in
        // the backup are dropped.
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
                    // Duplicate strings in the backup collapse into one set member.
                    transaction.putStringSet(key, (0 until array.length()).map { array.getString(it) }.toSet())
                }
                else -> error("Unsupported backup setting")
            }
        }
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
        // Memory is replaced only after a successful commit, so a failed commit leaves the current
        // in-memory playlists as they were.
        check(transaction.commit()) { "Could not save restored playlists" }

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
        // Read back from prefs because this set can only arrive through the restored settings
        // array.
        deletedIds += prefs.getStringSet("deleted_playlist_ids_v1", emptySet()).orEmpty()
        // Fall back to the queue playlist when the restored active slot is unavailable.
        setActiveIndex(if (isAvailable(validatedActive)) validatedActive else queueIndex)
        // Radio favorites and country pins are restored by their own stores when present.
        root.optJSONArray("radioFavorites")?.let {
            RadioFavoritesStore.shared(context).restore(it)
        }
        root.optJSONArray("radioCountryPins")?.let {
            RadioCountryPinsStore.shared(context).restore(it)
        }
    }

    enum class SearchSaveResult {
        ADDED,
        ALREADY_PRESENT,
        FAILED,
    }
}
