/*
 * Backs up playlists described by a JSON snapshot into a ZIP and restores them from such a ZIP.
 * Writing walks every playlist entry, copies each distinct non-missing source once into an assets/
 * entry with its SHA-256, and then stores the snapshot plus the asset list as manifest.json.
 * Restoring runs prepareArchive, which copies the ZIP to a cache file and validates it through
 * inspectArchive, and then readArchive. readArchive extracts only the assets that the chosen
 * playlists reference, checks hashes and size limits, and points entry URIs at the extracted
 * files. read chains these steps and deletes the temporary copy whether it succeeds or fails.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

object PlaylistBackup {
    /**
     * Restore result: the manifest with rewritten URIs and the folder that holds the extracted
     * files, which the caller then owns.
     */
    data class Prepared(val snapshot: JSONObject, val directory: File)
    /**
     * A validated temporary ZIP copy and its parsed manifest; the file stays on disk until the
     * caller or read deletes it.
     */
    data class Archive(val file: File, val snapshot: JSONObject)
    /**
     * Separates a ZIP that is not a backup at all from a damaged or unsupported backup, which
     * fails with IllegalStateException instead.
     */
    class UnsupportedFormat : IllegalArgumentException("This is not a ACME playlist backup ZIP")
    /**
     * Written into every manifest and compared on every read.
     */
    private const val FORMAT = "BrakeMonster-all-playlists"

    /**
     * Runs on the IO dispatcher and mutates the given snapshot by adding format, version and
     * assets. onProgress receives the fraction of entries handled, and onCatalog receives entry
     * and playlist counts.
     */
    suspend fun write(context: Context, destination: Uri, snapshot: JSONObject, onProgress: (Float) -> Unit = {}, onCatalog: (BundledCatalogProgress) -> Unit = {}) = withContext(Dispatchers.IO) {
        val assets = JSONArray(); val copied = mutableSetOf<String>(); val playlists = snapshot.getJSONArray("playlists")
        // total counts every entry, including missing and repeated ones. With zero entries the
        // divisor becomes 1, so the progress fraction is 0/1 and not a division by zero.
        val total = (0 until playlists.length()).sumOf { playlists.getJSONObject(it).getJSONArray("entries").length() }; val divisor = total.coerceAtLeast(1); var processed = 0; var done = 0
        fun report() = onCatalog(BundledCatalogProgress(processed, total, done, playlists.length()))
        report()
        // A null output stream ends in the elvis error below. The final report and onProgress(1f)
        // run only after the ZIP is closed.
        context.contentResolver.openOutputStream(destination, "")?.use { output -> ZipOutputStream(output.buffered()).use { zip ->
            for (p in 0 until playlists.length()) { val entries = playlists.getJSONObject(p).getJSONArray("entries")
                for (e in 0 until entries.length()) { val entry = entries.getJSONObject(e); val value = entry.getString("uri"); onProgress(processed.toFloat() / divisor)
                    // copied.add is false for a URI already written, so a source shared by three
                    // entries is stored once; missing entries are skipped but still counted.
                    if (!entry.optBoolean("missing") && copied.add(value)) {
                        val isBmq = entry.optBoolean(""); val uri = if (isBmq) null else Uri.parse(value); val ext = if (isBmq) "" else (uri?.lastPathSegment.orEmpty().substringAfterLast('.', "audio").lowercase()).takeIf { it.matches(Regex("")) } ?: "audio"
                        // The prefix is the current asset count padded to six digits, so colliding
                        // display names stay unique. For example, the third asset named Song
                        // becomes assets/000002 - Song.<ext>.
                        val path = "assets/${assets.length().toString().padStart(6,'0')} - ${safeFileName(entry.getString("name"))}.$ext"; val item = JSONObject().put("uri", value).put("path", path)
                        if (isBmq) {
                            // Reads at most 8192 bytes. An open failure or an oversized file gives
                            // null, and the stored videoId is used instead.
                            val text = runCatching { open(context, value).use { String(readBytesLimited(it,8192)) } }.getOrNull()
                            // Throwing here aborts the whole backup.
                            val videoId = text?.let { runCatching { BmqCodec.decode(it) }.getOrNull() } ?: entry.optString("videoId").takeIf { it.matches(Regex("")) } ?: throw IllegalStateException("Cannot back up BMQ: ${entry.getString("name")}")
                            // The stored asset is a one-line URL text rather than the source file,
                            // and the hash covers those bytes; readArchive re-encodes the file
                            // from videoId.
                            val bytes = "https://www.youtube.com/watch?v=$videoId\n".toByteArray(); zip.putNextEntry(ZipEntry(path)); zip.write(bytes); zip.closeEntry(); item.put("videoId", videoId).put("sha256", digest(bytes))
                        } else {
                            val hash = MessageDigest.getInstance("SHA-256"); zip.putNextEntry(ZipEntry(path))
                            // Streams 64 KiB chunks, feeding the same bytes to the digest and the
                            // ZIP so the recorded hash matches the stored entry.
                            open(context, value).use { input -> val buffer = ByteArray(64 * 1024); while (true) { val read = input.read(buffer); if (read < 0) break; hash.update(buffer, 0, read); zip.write(buffer, 0, read) } }
                            zip.closeEntry(); item.put("sha256", hash.digest().joinToString("") { "".format(it.toInt() and 255) })
                        }
                        assets.put(item)
                    }
                    // Reports every 8 entries and at the end of each playlist to limit callback
                    // traffic.
                    processed++; if (processed % 8 == 0 || e == entries.length() - 1) report() }
                done++; report() }
            // The manifest goes last so it can list every asset. Playlists keep their original
            // URIs, which readArchive matches to assets through their uri field.
            snapshot.put("format", FORMAT).put("version", 1).put("assets", assets)
            zip.putNextEntry(ZipEntry("manifest.json")); zip.write(snapshot.toString().toByteArray()); zip.closeEntry()
        } } ?: error("Cannot open backup destination"); report(); onProgress(1f)
    }
    /**
     * file: URIs are opened directly and other schemes go through the content resolver; a null
     * stream is an error.
     */
    private fun open(context: Context, value: String): InputStream { val uri = Uri.parse(value); return if (uri.scheme == "file") FileInputStream(File(requireNotNull(uri.path))) else context.contentResolver.openInputStream(uri) ?: error("Cannot read playlist file") }
    /**
     * The result is trimmed and capped at 120 characters, and falls back to Untitled when blank.
     */
    fun safeFileName(value: String) = value.replace(Regex(""), "_").replace(Regex(""), " ").trim().take(120).trim().ifBlank { "Untitled" }

    /**
     * The ZIP is copied to the cache because ZipFile needs a local file. On any exception the copy
     * is deleted and the exception rethrown.
     */
    suspend fun prepareArchive(context: Context, source: Uri): Archive = withContext(Dispatchers.IO) {
        val file = File.createTempFile("playlist_backup_", ".zip", context.cacheDir)
        try { open(context, source.toString()).use { input -> file.outputStream().use { input.copyTo(it) } }; inspectArchive(file) }
        catch (error: Throwable) { file.delete(); throw error }
    }

    /**
     * Validates the manifest without extracting anything; the manifest read is capped at 32 MiB.
     */
    fun inspectArchive(file: File): Archive {
        val snapshot = ZipFile(file).use { archive ->
            val manifestEntry = archive.getEntry("manifest.json") ?: throw UnsupportedFormat()
            JSONObject(archive.getInputStream(manifestEntry).use { String(readBytesLimited(it, 32*1024*1024)) })
        }
        if (snapshot.optString("format") != FORMAT) throw UnsupportedFormat()
        if (snapshot.getInt("version") != 1) throw IllegalStateException("Unsupported backup version")
        // A manifest without a scope counts as all.
        val scope = snapshot.optString("scope", "all"); if (scope != "all" && scope != "playlists") throw IllegalStateException("Unsupported backup scope")
        // An all-scope backup must hold 6 to 10000 playlists, and a playlists-scope backup 1 to
        // 10000.
        val playlists = snapshot.getJSONArray("playlists"); if (playlists.length() !in (if (scope=="all") 6 else 1)..10_000) throw IllegalStateException("Invalid playlist count")
        val ids = buildList { for (i in 0 until playlists.length()) add(playlists.getJSONObject(i).getString("")) }
        // Blank or repeated identities are rejected because readArchive selects playlists by
        // identity.
        if (ids.any { it.isBlank() } || ids.distinct().size != ids.size) throw IllegalStateException("Invalid playlist identities")
        return Archive(file, snapshot)
    }
    /**
     * The temporary ZIP is deleted on both success and failure; NonCancellable lets the deletion
     * finish even after cancellation.
     */
    suspend fun read(context: Context, source: Uri): Prepared { val archive = prepareArchive(context, source); return try { readArchive(context, archive).also { withContext(NonCancellable + Dispatchers.IO) { archive.file.delete() } } } catch (error: Throwable) { withContext(NonCancellable + Dispatchers.IO) { archive.file.delete() }; throw error } }

    /**
     * maxExtractedBytes caps the total extracted size and defaults to 32 GiB.
     */
    suspend fun readArchive(context: Context, archive: Archive, selectedIds: Set<String>? = null, onProgress: (Float) -> Unit = {}, onCatalog: (BundledCatalogProgress) -> Unit = {}, maxExtractedBytes: Long = 32L*1024*1024*1024): Prepared = withContext(Dispatchers.IO) {
        val file = archive.file
        // A random subfolder gives each restore its own directory, so earlier restores are never
        // overwritten.
        val directory = File(context.filesDir, "restored_playlists/${UUID.randomUUID()}")
        try { ZipFile(file).use { archive ->
            val manifestEntry = archive.getEntry("manifest.json") ?: error("This is not a BACKUP ALL ZIP")
            val manifest = JSONObject(archive.getInputStream(manifestEntry).use { String(readBytesLimited(it, 32*1024*1024)) })
            // The manifest is read again from the ZIP rather than taken from archive.snapshot, so
            // format and version are checked again here.
            if (manifest.getString("format") != FORMAT || manifest.getInt("version") != 1) error("Unsupported backup")
            // With selectedIds, only matching playlists are kept, and every requested identity
            // must match one playlist, so an empty set or an unknown identity fails. Without a
            // selection, only an all-scope backup is accepted.
            selectedIds?.let { wanted -> val source = manifest.getJSONArray("playlists"); val chosen = JSONArray(); for (i in 0 until source.length()) if (wanted.contains(source.getJSONObject(i).getString(""))) chosen.put(source.getJSONObject(i)); if (wanted.isEmpty() || chosen.length() != wanted.size) error("Select valid playlists"); manifest.put("playlists", chosen) } ?: if (manifest.optString("scope", "all") != "all") error("Choose PLAYLISTS for this backup") else Unit
            val playlists = manifest.getJSONArray("playlists"); val needed = mutableSetOf<String>(); var total = 0; var missing = 0; var done = 0
            val neededCounts = HashMap<String,Int>()
            // needed gathers URIs of non-missing entries, and neededCounts records how many
            // entries share each one. missing starts as the number of missing entries and later
            // grows into the count of resolved entries.
            for (p in 0 until playlists.length()) { val entries = playlists.getJSONObject(p).getJSONArray("entries"); total += entries.length(); for (e in 0 until entries.length()) { val entry = entries.getJSONObject(e); if (entry.optBoolean("missing")) missing++ else { val uri = entry.getString("uri"); needed += uri; neededCounts[uri] = (neededCounts[uri] ?: 0) + 1 } } }
            onCatalog(BundledCatalogProgress(missing, total, done, playlists.length()))
            // More than 100000 assets are rejected, and mkdirs returning false is an error.
            val assets = manifest.getJSONArray("assets"); if (assets.length() > 100_000) error("Invalid asset count"); directory.mkdirs() || error("Cannot create restore folder")
            val map = HashMap<String,String>(); val paths = HashSet<String>(); var extracted = 0L
            // Skips assets that no selected playlist references.
            for (a in 0 until assets.length()) { val item = assets.getJSONObject(a); if (item.getString("uri") !in needed) continue; val path = item.getString("path"); val name = path.removePrefix("assets/")
                // Rejects names with separators, dot names or control characters, so every file
                // lands directly inside the restore folder.
                if (!path.startsWith("assets/") || name.isBlank() || name.contains('/') || name.contains('\\') || name == "." || name == ".." || name.any { it < ' ' } || !name.substringAfterLast('.').matches(Regex(""))) error("Invalid backup path")
                if (!paths.add(path)) error("Duplicate backup path")
                val entry = archive.getEntry(path) ?: error("Backup file missing: $path"); val destination = File(directory, path.substringAfter('/'))
                val hash = MessageDigest.getInstance("SHA-256"); var audioBytes = 0L
                // Both limits are checked on each chunk, so an oversized file stops mid-stream: 16
                // GiB per file and maxExtractedBytes in total.
                archive.getInputStream(entry).use { input -> destination.outputStream().use { output -> val buffer = ByteArray(65536); while (true) { val read = input.read(buffer); if (read < 0) break; audioBytes += read; extracted += read; if (extracted > maxExtractedBytes) error("Backup too large"); if (audioBytes > 16L*1024*1024*1024) error("Backup file too large"); hash.update(buffer,0,read); output.write(buffer,0,read) } } }
                if (hash.digest().joinToString("") { "".format(it.toInt() and 255) } != item.getString("sha256")) error("Damaged backup file: $path")
                // After the hash check passes, the extracted URL text is replaced with
                // BmqCodec.encode output.
                if (item.has("videoId")) { val videoId = item.getString("videoId"); if (!videoId.matches(Regex(""))) error("Invalid video ID"); destination.writeBytes(BmqCodec.encode(videoId)) }
                // Credits every entry that shares this asset; for example, a URI used by 3 entries
                // adds 3 to the resolved count.
                val sourceUri = item.getString("uri"); if (map.put(sourceUri, Uri.fromFile(destination).toString()) != null) error("Duplicate backup asset"); missing += neededCounts[sourceUri] ?: 0
                if (map.size % 8 == 0 || map.size == needed.size) onCatalog(BundledCatalogProgress(missing, total, done, playlists.length()))
                // Extraction covers progress 0 to 0.95; for example, 2 of 4 needed assets gives
                // 0.475.
                onProgress(map.size * .95f / needed.size.coerceAtLeast(1)) }
            for (p in 0 until playlists.length()) { val playlist = playlists.getJSONObject(p); val identity = playlist.getString(""); if (identity.isBlank()) error("Playlist identity missing")
                // Every non-missing entry must map to an extracted file. getString("name") throws
                // when the name is absent.
                val entries = playlist.getJSONArray("entries"); repeat(entries.length()) { val entry = entries.getJSONObject(it); entry.getString("name"); val uri = map[entry.getString("uri")]; if (uri == null && !entry.optBoolean("missing")) error("Incomplete backup");
                    uri?.let { entry.put("uri", it) } }
                done++; onCatalog(BundledCatalogProgress(missing, total, done, playlists.length())) }
            onProgress(.98f); return@withContext Prepared(manifest, directory)
        } } catch (error: Throwable) { directory.deleteRecursively(); throw error }
    }
    /**
     * Throws once the total read would pass maximum; it is used for the manifest and also for the
     * short BMQ text in write.
     */
    private fun readBytesLimited(input: InputStream, maximum: Int): ByteArray = ByteArrayOutputStream().also { output -> val buffer = ByteArray(8192); while (true) { val read = input.read(buffer); if (read < 0) break; if (output.size() + read > maximum) error("Backup manifest too large"); output.write(buffer, 0, read) } }.toByteArray()
    /**
     * Hashes the whole array in one call; write uses it for the short BMQ URL text.
     */
    private fun digest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it.toInt() and 255) }
}
