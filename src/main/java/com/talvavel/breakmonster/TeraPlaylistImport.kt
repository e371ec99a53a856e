/*
 * Turns external playlist files into stored playlists. The M3U path pairs each #EXTINF title with
 * the path line after it, resolves the path against the library by normalized title or by opening
 * the referenced file, and keeps unresolved lines as missing placeholders before creating one
 * playlist on the main thread. The ZIP path scans entries on the IO dispatcher, grouping YouTube
 * watch URLs by manifest title or folder. It then creates the playlists and feeds them to the
 * model one at a time, appending each result to the store. Both report progress through
 * BundledCatalogProgress callbacks and turn failures into a toast or a result message instead of
 * throwing.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.documentfile.provider.DocumentFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Returns the index of the new playlist, or store.activeIndex when any step inside runCatching
 * throws, after showing the error message as a toast.
 */
internal suspend fun teraImportM3uPlaylist(context: Context, uri: Uri, library: List<BreakItem>, store: BreakPlaylistStore, onCatalog: (BundledCatalogProgress) -> Unit = {}): Int = runCatching {
    // Falls back to a default name when the query fails or finds no row, so the extension check
    // below then passes.
    val sourceName = runCatching { context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null } }.getOrNull() ?: "Imported playlist.m3u"
    check(sourceName.endsWith(".m3u", true) || sourceName.endsWith(".m3u8", true)) { "Choose an M3U or M3U8 playlist." }
    val lines = context.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readLines() } ?: error("Playlist file could not be read.")
    // Counts exactly the lines the loop below turns into entries: after trimming and dropping a
    // leading BOM, each non-blank line not starting with '#' yields one entry, so entries.size
    // reaches totalTracks on the last one.
    val totalTracks = lines.count { it.trim().removePrefix("\uFEFF").isNotEmpty() && !it.trim().removePrefix("\uFEFF").startsWith('#') }
    onCatalog(BundledCatalogProgress(0, totalTracks, 0, 1))
    val entries = mutableListOf<BreakPlaylistEntry>()
    var pendingTitle: String? = null
    lines.forEachIndexed { index, rawLine ->
        val line = rawLine.trim().removePrefix("\uFEFF")
        if (line.isBlank()) return@forEachIndexed
        if (line.startsWith("#EXTINF", ignoreCase = true)) {
            // The title is everything after the first comma and applies only to the next path
            // line, because pendingTitle is cleared after each entry.
            pendingTitle = line.substringAfter(',', "").trim().ifBlank { null }
            return@forEachIndexed
        }
        if (line.startsWith('#')) return@forEachIndexed
        // For "C:\\Music\\Band - Song.mp3" both separators are cut, leaving "Band - Song".
        val fileTitle = line.substringAfterLast('/').substringAfterLast('\\').substringBeforeLast('.')
        // Only the part after the last " - " is matched, so "Band - Song" is compared as "Song";
        // without an #EXTINF title the file name is used.
        val artistTitle = pendingTitle?.substringAfterLast(" - ")?.trim().orEmpty().ifBlank { fileTitle }
        val normalized = teraNormalizePlaylistTitle(artistTitle)
        // A library match on normalized names takes priority over the path itself.
        val matchedByMetadata = library.firstOrNull { teraNormalizePlaylistTitle(it.name) == normalized }
        val availableItem = runCatching {
            if (line.startsWith("content://", ignoreCase = true)) {
                val parsed = Uri.parse(line)
                // Opening and closing the stream proves the URI is readable; otherwise the error
                // sends this line to the missing branch.
                context.contentResolver.openInputStream(parsed)?.use {}
                    ?: error("playlist URI is not readable")
                // Failure to persist the permission is ignored, and the entry is still added.
                runCatching { context.contentResolver.takePersistableUriPermission(parsed, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                DocumentFile.fromSingleUri(context, parsed)?.let { listOf(BreakItem(it, pendingTitle ?: fileTitle, parsed.toString().contains("youtube", ignoreCase = true))) } ?: emptyList()
            } else File(line).takeIf(File::isFile)?.let { listOf(BreakItem(DocumentFile.fromFile(it), pendingTitle ?: fileTitle, false)) } ?: emptyList()
        }.getOrDefault(emptyList())
        // The path is resolved even when a metadata match exists, but the match wins.
        val item = matchedByMetadata ?: availableItem.firstOrNull()
        val entryTitle = pendingTitle?.takeIf(String::isNotBlank) ?: fileTitle
        if (item != null) entries += BreakPlaylistEntry(item.name, item.file.uri.toString(), item.isYoutube, false)
        else entries += BreakPlaylistEntry(entryTitle, "missing://entry/$index?source=${Uri.encode(line)}", false, missing = true)
        pendingTitle = null
        // Progress is sent on every eighth entry and on the last; with 20 tracks, at 8, 16 and 20.
        if (entries.size % 8 == 0 || entries.size == totalTracks) {
            onCatalog(BundledCatalogProgress(entries.size, totalTracks, 0, 1))
        }
    }
    // The playlist is named after the source file without its extension, and the store is only
    // touched on the main thread.
    val playlistIndex = withContext(Dispatchers.Main) { store.createImported(sourceName.substringBeforeLast('.'), entries) }
    onCatalog(BundledCatalogProgress(entries.size, totalTracks, 1, 1))
    val matched = entries.count { !it.missing }
    val missing = entries.size - matched
    withContext(Dispatchers.Main) {
        teraImportToast(context, "PLAYLIST IMPORTED · $matched MATCHED · $missing MISSING", Toast.LENGTH_LONG).show()
    }
    playlistIndex
}.getOrElse {
    // The exception message, such as the extension check's text, is shown as the toast.
    withContext(Dispatchers.Main) {
        teraImportToast(context, it.message ?: "Playlist import failed.", Toast.LENGTH_LONG).show()
    }
    store.activeIndex
}

/**
 * Builds a loose comparison key. After the extension step, it lowercases, blanks out (…) and […]
 * groups, and collapses each run of non-letters and non-digits to one space, so "Song (Live)!"
 * becomes "song".
 */
private fun teraNormalizePlaylistTitle(value: String): String = value
    .let { if (it.substringAfterLast('.', "").lowercase(Locale.ROOT) in localPlayableExtensions) it.substringBeforeLast('.') else it }
    .lowercase(Locale.ROOT)
    .replace(Regex("\\([^)]*\\)|\\[[^\\]]*\\]"), " ")
    .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
    .trim()
    .replace(Regex("\\s+"), " ")

/** What a ZIP import did, and the first playlist that received songs. */
internal data class TeraZipResult(val message: String, val openIndex: Int? = null)

/**
 * Imports a ZIP of .yt/.bmq entries into one new playlist per folder.
 * Each playlist.json manifest becomes a playlist named after its title. Entries are
 * converted to youtube.com/watch URLs and handed to the model for import.
 */
internal suspend fun teraImportZip(
    context: Context, uri: Uri, store: BreakPlaylistStore, model: BreakMonsterModel,
    onLoading: (Int, Boolean) -> Unit, onCatalog: (BundledCatalogProgress) -> Unit = {},
): TeraZipResult = runCatching {
    // Gathers a map from playlist name to (title, URL) pairs plus a skipped count; any check
    // failure here aborts the whole import.
    val groups = withContext(Dispatchers.IO) {
        val grouped = linkedMapOf<String, MutableList<Pair<String, String>>>()
        var skipped = 0
        context.contentResolver.openInputStream(uri)?.let(::ZipInputStream)?.use { zip ->
            var entryCount = 0
            while (true) {
                val e = zip.nextEntry ?: break
                entryCount++
                check(entryCount <= 1_000_000) { "ZIP exceeds the 1,000,000-entry safety limit" }
                when {
                    e.isDirectory -> Unit
                    // A manifest is read fully into memory, capped at 1,700,000 bytes, and must
                    // declare version 1 and at most 10,000 tracks.
                    e.name.endsWith("playlist.json", true) -> {
                        val text = ByteArrayOutputStream().also { out ->
                            val buffer = ByteArray(8192); var total = 0
                            while (true) { val n = zip.read(buffer); if (n < 0) break
                                total += n; check(total <= 1_700_000) { "Playlist manifest too large" }
                                out.write(buffer, 0, n) }
                        }.toString("UTF-8")
                        val root = JSONObject(text)
                        check(root.optInt("version") == 1) { "Unknown playlist format" }
                        val title = root.getString("title"); val tracks = root.getJSONArray("tracks")
                        check(tracks.length() <= 10_000) { "Too many tracks" }
                        for (index in 0 until tracks.length()) {
                            val track = tracks.getJSONObject(index)
                            val id = BmqCodec.extractId(track.getString("id"))
                            val trackTitle = track.getString("title")
                            // Tracks are grouped by manifest title, so two manifests with the same
                            // title merge into one playlist.
                            if (id == null || trackTitle.isBlank()) skipped++
                            else grouped.getOrPut(title) { mutableListOf() } += trackTitle to "https://www.youtube.com/watch?v=$id"
                        }
                    }
                    // A record's folder path becomes the playlist name, for example "a/b/x.yt"
                    // goes to "a • b"; files at the root go to "YT IMPORT".
                    e.name.endsWith(".yt", true) || e.name.endsWith(".bmq", true) -> {
                        val path = e.name.replace('\\', '/')
                        val title = path.substringAfterLast('/').substringBeforeLast('.').trim()
                        val parent = path.substringBeforeLast('/', "").trim('/').replace("/", " • ").ifBlank { "YT IMPORT" }
                        val file = ByteArrayOutputStream().also { out ->
                            val buffer = ByteArray(8192)
                            // At most 8193 bytes are read, so a record larger than 8192 bytes ends
                            // at exactly 8193 and is recognised as oversized below.
                            while (out.size() <= 8192) {
                                val n = zip.read(buffer, 0, minOf(buffer.size, 8193 - out.size()))
                                if (n < 0) break
                                out.write(buffer, 0, n)
                            }
                        }.toByteArray()
                        // Oversized records and entries without a title are counted as skipped
                        if (file.size > 8192 || title.isBlank()) skipped++
                        else {
                            val id = file.toString(Charsets.UTF_8).removePrefix("\uFEFF").trim()
                                .let { runCatching { BmqCodec.decode(it) }.getOrNull() }
                            // Records whose content BmqCodec cannot decode, or decodes to null,
                            // are counted as skipped.
                            if (id == null) skipped++
                            else grouped.getOrPut(parent) { mutableListOf() } += title to "https://www.youtube.com/watch?v=$id"
                        }
                    }
                }
                zip.closeEntry()
            }
        } ?: error("Cannot open ZIP")
        grouped to skipped
    }
    val (grouped, unresolved) = groups
    if (grouped.isEmpty()) return@runCatching TeraZipResult("0 imported, $unresolved skipped")
    // Groups for which createUnique returns null are dropped; each created playlist is flagged as
    // loading until its import completes.
    val prepared = grouped.mapNotNull { (title, entries) ->
        store.createUnique(title)?.let { index -> onLoading(index, true); index to entries }
    }
    check(prepared.isNotEmpty()) { "Could not create playlists" }
    val totalTracks = prepared.sumOf { it.second.size }
    var imported = 0
    var completedTracks = 0
    var completedPlaylists = 0
    // Playlists that could not be created add one each to the skipped count.
    var rejected = unresolved + (grouped.size - prepared.size)
    var firstIndex: Int? = null
    onCatalog(BundledCatalogProgress(0, totalTracks, 0, prepared.size))
    // Playlists are imported one after another. Each completion callback calls run for the next
    // index, and the coroutine resumes only after the last playlist has finished.
    suspendCoroutine { continuation ->
        fun run(at: Int) {
            if (at >= prepared.size) return continuation.resume(
                TeraZipResult("ZIP: $imported imported, $rejected skipped in ${prepared.size} playlists", firstIndex))
            val (playlist, entries) = prepared[at]
            // Of the three callbacks, the first saves resolved links, the second reports progress
            // within this playlist, and the third finishes it.
            model.importYoutubeLinksToPlaylist(playlist, entries, { resolved, playlistSkipped ->
                // The model hands back each saved file's name; the song keeps the title the ZIP gave it.
                val items = resolved.map { (fileName, url, id) ->
                    BreakPlaylistEntry(entries.firstOrNull { it.second == url }?.first ?: fileName, url, true, sourceKind = "ZIP_IMPORT", videoId = id)
                }
                // If the store rejects the append, every resolved item is reported as skipped
                // instead of added.
                val appended = store.addEntries(playlist, items)
                if (appended) items.size to playlistSkipped else 0 to (items.size + playlistSkipped) },
            { done, _ -> onCatalog(BundledCatalogProgress(completedTracks + done, totalTracks, completedPlaylists, prepared.size)) },
            { added, skippedForPlaylist ->
                onLoading(playlist, false); if (added > 0 && firstIndex == null) firstIndex = playlist
                imported += added; completedTracks += added; rejected += skippedForPlaylist; completedPlaylists++
                onCatalog(BundledCatalogProgress(completedTracks, totalTracks, completedPlaylists, prepared.size))
                run(at + 1) })
        }
        run(0)
    }
}.getOrElse { TeraZipResult("ZIP import failed: ${it.message ?: it.javaClass.simpleName}") }

/**
 * Every toast in this file is built through this helper.
 */
private fun teraImportToast(context: Context, text: CharSequence, duration: Int): Toast =
    Toast.makeText(context, text, duration)
