/*
 * Talks to a remote library service over HTTP: it lists shared ZIP playlists, downloads one to a
 * file with progress, and lets an admin publish a personal playlist, upload a ZIP or rename an
 * entry. The JSON requests go through the private `call` helper, which accepts only three paths,
 * forwards the WebView cookies for the server root, caps reply size and turns non-2xx replies into
 * exceptions. Download and upload open their own connections with the same cookie and no-redirect
 * settings. All network work runs on Dispatchers.IO, so the suspend functions can be called from
 * the main thread.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object TeraLibraryApi {
    /**
     * A getter rather than a stored value, so the address is read from ServerSettings again on
     * every use and a settings change applies to the next request.
     */
    private val ROOT get() = ServerSettings.address("https://library.example")
    /**
     * Byte cap on JSON reply bodies read by `call`, error replies included.
     */
    private const val RESPONSE_LIMIT = 1_800_000

    private suspend fun call(
        path: String,
        body: JSONObject? = null,
        adminKey: String? = null
    ): JSONObject = withContext(Dispatchers.IO) {
        // Any other path throws IllegalArgumentException before a connection is opened.
        require(path in setOf("/api/library", "/api/library/admin/save", "/api/library/admin/rename")) { "Invalid library operation" }
        val connection = (URL(ROOT + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 30_000
            instanceFollowRedirects = false
            // Only `list` sends no body, so it is the one GET; the admin operations are POSTs.
            requestMethod = if (body == null) "GET" else "POST"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-store")
            // Forwarding the WebView cookies for the root makes the request carry the same session
            // the embedded browser holds.
            CookieManager.getInstance().getCookie(ROOT)?.let { setRequestProperty("Cookie", it) }
        }
        try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Origin", ROOT)
                adminKey?.let { connection.setRequestProperty("X-Library-Admin-Key", it) }
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // The error stream can be null when the server sends no body, which ends up in the
            // error below.
            val stream = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?: error("Cloudflare error HTTP $status")
            val buffer = ByteArrayOutputStream()
            stream.use { source ->
                val chunk = ByteArray(8 * 1024)
                while (true) {
                    val read = source.read(chunk)
                    if (read < 0) break
                    // The cap is checked before writing, so a chunk that would cross it fails the
                    // call. For example, 1,795,000 buffered bytes plus an 8,192-byte read gives
                    // 1,803,192, which exceeds the limit.
                    if (buffer.size() + read > RESPONSE_LIMIT) error("Cloudflare reply too large")
                    buffer.write(chunk, 0, read)
                }
            }
            val text = buffer.toString("UTF-8")
            if (status !in 200..299) {
                // Error bodies are parsed leniently: if the text is not JSON or has no "error"
                // field, the detail is empty and the generic message is used.
                val detail = runCatching { JSONObject(text).optString("error") }.getOrDefault("")
                error(if (detail.isBlank()) "Cloudflare HTTP $status" else "HTTP $status: $detail")
            }
            // A 2xx body that is not a JSON object throws JSONException here.
            JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    suspend fun list(): List<TeraLibraryItem> {
        val reply = call("/api/library")
        // A missing "configured" flag counts as false.
        if (!reply.optBoolean("configured")) error("Cloudflare R2 library is not configured")
        val array = reply.getJSONArray("items")
        val out = ArrayList<TeraLibraryItem>()
        // At most 5,000 entries are examined. Non-object entries are skipped, and an item is kept
        // only if its key ends in ".zip" (any case) and its trimmed name is non-empty.
        for (i in 0 until array.length().coerceAtMost(5_000)) {
            val item = array.optJSONObject(i) ?: continue
            val key = item.optString("key")
            val name = item.optString("name").trim()
            if (key.endsWith(".zip", true) && name.isNotEmpty()) {
                out.add(TeraLibraryItem(key, name))
            }
        }
        return out
    }

    suspend fun downloadZip(key: String, destination: File, convertLegacy: Boolean = false, progress: (Float) -> Unit) {
        withContext(Dispatchers.IO) {
            // The key is URL-encoded so slashes or ampersands in it cannot break the query. The
            // extra parameter asks for the backup format.
            val relativePath = "/api/library/download?key=" + URLEncoder.encode(key, "UTF-8") +
                if (convertLegacy) "&format=backup" else ""
            val connection = (URL(ROOT + relativePath).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 30_000; instanceFollowRedirects = false
                setRequestProperty("Accept", "application/zip")
                // Identity encoding keeps the bytes received equal to the declared length checked
                // below.
                setRequestProperty("Accept-Encoding", "identity")
                CookieManager.getInstance().getCookie(ROOT)?.let { setRequestProperty("Cookie", it) }
            }
            try {
                if (connection.responseCode != 200) error("Cloud ZIP download failed (HTTP ${connection.responseCode})")
                if (connection.contentType?.substringBefore(';') != "application/zip") error("Cloudflare returned an unexpected file type")
                // The custom header is preferred; Content-Length is the fallback. An unknown
                // length gives -1, which fails the range check.
                val expected = connection.getHeaderField("X-Playlist-Zip-Length")?.toLongOrNull() ?: connection.contentLengthLong
                // The accepted size is 1 byte to 512 MiB.
                if (expected !in 1L..(512L * 1024L * 1024L)) error("Invalid cloud ZIP size")
                var copied = 0L
                connection.inputStream.use { source ->
                    FileOutputStream(destination).buffered().use { sink ->
                        val chunk = ByteArray(64 * 1024)
                        while (true) {
                            // Cancellation is checked once per chunk, so a cancelled download
                            // stops within 64 KiB.
                            coroutineContext.ensureActive()
                            val read = source.read(chunk)
                            if (read < 0) break
                            copied += read
                            // Stops as soon as the stream delivers more than it announced.
                            if (copied > expected) error("Cloud ZIP exceeds its stated size")
                            sink.write(chunk, 0, read)
                            // The download covers the first quarter of the overall progress
                            progress((copied.toDouble() / expected).toFloat() * 0.25f)
                        }
                    }
                }
                // A stream that ends early also fails, so success means exactly `expected` bytes
                // were written.
                if (copied != expected) error("Incomplete cloud ZIP")
            } finally {
                connection.disconnect()
            }
        }
    }

    suspend fun publish(context: Context, index: Int, name: String, adminKey: String): Int {
        val tracks = withContext(Dispatchers.IO) {
            val store = BreakPlaylistStore.shared(context)
            // Only personal playlist tabs can be published; any other index throws
            // IllegalStateException.
            check(index in store.userPlaylistTabIndices()) { "Choose a personal playlist" }
            val array = JSONArray()
            val seen = HashSet<String>()
            // The list is copied first, so the loop walks a snapshot.
            store.lists[index].toList().forEach { track ->
                if (!track.youtube || track.missing) return@forEach
                // The ID is taken from videoId, then from the URI, then from a referenced .bmq
                // file. Any failure in that last step yields null, and the track is skipped.
                val id = track.videoId?.let(BmqCodec::extractId) ?: BmqCodec.extractId(track.uri) ?: runCatching {
                    val parsed = Uri.parse(track.uri)
                    if (parsed.lastPathSegment?.endsWith(".bmq", true) == true) BmqCodec.readReference(context, parsed) else null
                }.getOrNull()
                // `seen.add` is false for a repeated ID, so only the first occurrence is sent.
                // Titles are cut to 200 characters.
                if (id != null && seen.add(id) && track.name.isNotBlank()) {
                    array.put(JSONObject().put("id", id).put("title", track.name.take(200)))
                }
            }
            array
        }
        // Fails before any network request when nothing qualifies.
        if (tracks.length() <= 0) error("No playable YouTube references in this playlist")
        val reply = call(
            "/api/library/admin/save",
            JSONObject().put("title", name.trim()).put("tracks", tracks),
            adminKey
        )
        // If the server omits "count", the number of tracks sent is returned.
        return reply.optInt("count", tracks.length())
    }

    suspend fun uploadZip(context: Context, selected: Uri, filename: String, adminKey: String): Int = withContext(Dispatchers.IO) {
        require(filename.endsWith(".zip", true)) { "Select a .zip playlist file" }
        // ".zip" alone has 4 characters, so the minimum length of 5 requires at least one
        // character of name.
        require(filename.length in 5..200 && '/' !in filename && '\\' !in filename) { "Invalid ZIP filename" }
        val buffer = ByteArrayOutputStream()
        context.contentResolver.openInputStream(selected)?.use { source ->
            val chunk = ByteArray(16 * 1024)
            while (true) {
                val read = source.read(chunk)
                if (read < 0) break
                // The whole file is held in memory, capped at 16 MiB.
                if (buffer.size() + read > 16 * 1024 * 1024) error("ZIP exceeds 16 MiB")
                buffer.write(chunk, 0, read)
            }
        } ?: error("Cannot read selected ZIP")
        val data = buffer.toByteArray()
        // Smallest valid ZIP is 22 bytes and starts with the "PK" signature
        if (data.size < 22 || data[0] != 'P'.code.toByte() || data[1] != 'K'.code.toByte()) error("Not a ZIP archive")
        val connection = (URL("$ROOT/api/library/admin/upload?filename=" + URLEncoder.encode(filename, "UTF-8")).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 60_000; requestMethod = "POST"; doOutput = true; instanceFollowRedirects = false
            // The size is known up front, so the body streams with a fixed length instead of being
            // buffered again by the connection.
            setFixedLengthStreamingMode(data.size)
            setRequestProperty("Content-Type", "application/zip"); setRequestProperty("Accept", "application/json")
            setRequestProperty("Origin", ROOT); setRequestProperty("Cache-Control", "no-store")
            setRequestProperty("X-Library-Admin-Key", adminKey)
            CookieManager.getInstance().getCookie(ROOT)?.let { setRequestProperty("Cookie", it) }
        }
        try {
            connection.outputStream.use { it.write(data) }
            val status = connection.responseCode
            // The reply text is truncated to 20,000 characters.
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText().take(20_000) }
                ?: error("Cloudflare HTTP $status")
            // A success body must be valid JSON. A failure body falls back to an empty object, so
            // the message becomes the generic HTTP text.
            val reply = if (status in 200..299) JSONObject(text) else runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (status !in 200..299) error(reply.optString("error").ifBlank { "Cloudflare HTTP $status" })
            // Returns 0 if the server reports no count.
            reply.optInt("count", 0)
        } finally {
            connection.disconnect()
        }
    }

    suspend fun rename(key: String, title: String, adminKey: String) {
        // The title is trimmed. The reply is ignored, and errors from `call` propagate to the
        // caller.
        call("/api/library/admin/rename", JSONObject().put("key", key).put("name", title.trim()), adminKey)
    }
}
