package com.talvavel.breakmonster

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

class BreakPlaylistStore {
    private val context: Context
    private val prefs: SharedPreferences
    private val ids: SnapshotStateList<String>
    private val bundledDecadeIds: SnapshotStateList<String>

    companion object {
        private const val PREF_BUNDLED_IDS = "bundled_decades_ids_v1"
        private const val PREF_BUNDLED_FACTORY_REPLACED = "factory_collection_20261029_replaced_v1"
        private const val KEY_COMPLETED_PREFIX = "bundled_decades_done_v2_"

        fun shared(context: Context): BreakPlaylistStore =
            sharedStore ?: synchronized(this) {
                sharedStore ?: BreakPlaylistStore(context.applicationContext).also { sharedStore = it }
            }
    }

    // Returns true only when every bundled playlist was already seeded or deleted.
    suspend fun seedBundledDecadePlaylists(
        onProgress: ((BundledCatalogProgress) -> Unit)? = null
    ): Boolean {
        val manifest = withContext(Dispatchers.IO) {
            try {
                // Falls back to the second asset path when the first cannot be opened.
                val source = runCatching { context.assets.open("bm_install/playlist_manifest.json") }
                    .getOrElse { context.assets.open("monster_decades/playlists.json") }
                source.bufferedReader().use { JSONArray(it.readText()) }
            } catch (error: Throwable) {
                BlackBox.log("BUNDLED DECADES manifest unavailable: ${error.javaClass.simpleName}")
                null
            }
        } ?: return false
        if (!prefs.getBoolean(PREF_BUNDLED_FACTORY_REPLACED, false)) {
            // Indices are sorted high to low so each delete leaves the lower indices still to be
            // removed unchanged; ids not in the list give -1, and distinct() drops duplicates.
            val bundledFiles: List<Int> = bundledDecadeIds.toList().map { id ->
                ids.indexOf(id)
            }.filter { index ->
                index > queueIndex
            }.distinct().sortedDescending()
            // Completion flags are cleared and committed before any playlist is deleted; a failed
            // commit returns false with nothing removed.
            val prefsEdit = prefs.edit()
            prefs.all.keys.filter { key ->
                key.startsWith(KEY_COMPLETED_PREFIX)
            }.forEach { key ->
                prefsEdit.remove(key)
            }
            if (!prefsEdit.commit()) return false
            bundledFiles.forEach { index ->
                delete(index)
            }
            bundledDecadeIds.clear()
            val prefsEdit2 = prefs.edit()
            // Ids and the replaced flag are committed together, so this one-time pass reruns on a
            // later call if the commit fails.
            prefsEdit2.putString(PREF_BUNDLED_IDS, "[]")
            prefsEdit2.putBoolean(PREF_BUNDLED_FACTORY_REPLACED, true)
            if (!prefsEdit2.commit()) return false
            withContext(Dispatchers.IO) {
                runCatching {
                    File(context.filesDir, "user_playlists/bundled_decades").deleteRecursively()
                }
            }
        }
        if (manifest.length() == 0) return false
        val deleted = prefs.getStringSet("deleted_factory_slugs_v1", emptySet()) ?: emptySet()
        // Holds manifest indices of entries not marked deleted, finished or not, so the totals
        // cover already seeded playlists too.
        val unseededSlugs = (0 until manifest.length()).filter { index ->
            val slug = manifest.getJSONObject(index).getString("id")
            !deleted.contains(slug)
        }
        val totalPlaylists = unseededSlugs.size
        val totalSongs = unseededSlugs.sumOf { manifest.getJSONObject(it).getJSONArray("tracks").length() }
        val completedPlaylistCount = Ref.IntRef()
        val completedSongCount = Ref.IntRef()
        // Already finished playlists are counted first so progress starts from their songs.
        for (i in unseededSlugs) {
            val json = manifest.getJSONObject(i)
            if (prefs.getBoolean("bundled_decades_done_v2_${json.getString("id")}", false)) {
                completedPlaylistCount.element++
                completedSongCount.element += json.getJSONArray("tracks").length()
            }
        }
        seedBundledDecadePlaylistsEmitProgress(onProgress, completedSongCount, totalSongs, completedPlaylistCount, totalPlaylists)
        var importedNew = false
        for (i in 0 until manifest.length()) {
            val json = manifest.getJSONObject(i)
            val key = json.getString("id")
            val title = json.getString("name")
            val flag = "bundled_decades_done_v2_$key"
            if (prefs.getBoolean(flag, false)) continue
            // The deleted set is read again for each entry, so the current stored value applies.
            val deletedSlugs = prefs.getStringSet("deleted_factory_slugs_v1", emptySet()) ?: emptySet()
            if (deletedSlugs.contains(key)) continue
            importedNew = true
            val tracks = json.getJSONArray("tracks")
            val entries = withContext(Dispatchers.IO) {
                try {
                    val directory = File(context.filesDir, "user_playlists/bundled_decades/$key")
                    directory.mkdirs()
                    // Each track is an array of [title, id].
                    val trackTitles = (0 until tracks.length()).map { tracks.getJSONArray(it).getString(0) }
                    val trackIds = (0 until tracks.length()).map { tracks.getJSONArray(it).getString(1) }
                    val encodedBmqs = BmqCodec.encodeBundledIds(trackIds)
                    trackTitles.indices.map { trackIndex ->
                        val safeTitle = trackTitles[trackIndex].replace(Regex("[^a-zA-Z0-9 _-]"), "_").take(65).ifBlank { "TRACK" }
                        val output = File(directory, String.format("%04d_%s.bmq", trackIndex + 1, safeTitle))
                        if (output.isFile) {
                            // An existing file is kept only when its reference matches the id; an
                            // unreadable file counts as a mismatch and is rewritten.
                            val intact = runCatching { BmqCodec.readReference(context, Uri.fromFile(output)) == trackIds[trackIndex] }.getOrDefault(false)
                            if (!intact) BmqCodec.atomicWrite(output, encodedBmqs[trackIndex])
                        } else {
                            BmqCodec.atomicWrite(output, encodedBmqs[trackIndex])
                        }
                        completedSongCount.element++
                        if (onProgress != null && (completedSongCount.element % 16 == 0 || trackIndex == trackTitles.lastIndex)) seedBundledDecadePlaylistsEmitProgress(onProgress, completedSongCount, totalSongs, completedPlaylistCount, totalPlaylists)
                        BreakPlaylistEntry(
                            title = trackTitles[trackIndex].take(120),
                            uriString = Uri.fromFile(output).toString(),
                            isAudio = true,
                            source = "BUNDLED_DECADE",
                            bundledTrackId = trackIds[trackIndex]
                        )
                    }
                } catch (error: Throwable) {
                    BlackBox.log("BUNDLED DECADES $key failed: ${error.javaClass.simpleName}: ${error.message}")
                    null
                }
            }
            // A failed or empty playlist leaves its flag unset, so a later call retries it.
            if (entries.isNullOrEmpty()) continue
            appendBundledDecadePlaylist(flag, key, title, entries)
            if (prefs.getBoolean(flag, false)) {
                completedPlaylistCount.element++
                seedBundledDecadePlaylistsEmitProgress(onProgress, completedSongCount, totalSongs, completedPlaylistCount, totalPlaylists)
            }
        }
        // True only when no entry needed importing on this call.
        return !importedNew
    }
}
