/*
 * Builds and stores a playlist of songs for the HOME screen by fetching it page by page from a
 * backend, keeping progress in private shared preferences so an interrupted download can resume.
 * load runs under a mutex on the IO dispatcher. It returns a stored complete list, or it starts a
 * new playlist with one POST and then follows page tokens, saving and reporting the merged list
 * after each page. cached reads the same stored state without any network access. The stored state
 * is one JSON object holding version, id, count, processed, nextPageToken, complete and tracks.
 */
package com.talvavel.breakmonster

import android.content.Context
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class TeraHomeBootstrap(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("tera_home_bootstrap_v1", Context.MODE_PRIVATE)
    private val locale = context.resources.configuration.locales[0].toLanguageTag()
    /**
     * Serialises load calls so that two downloads never interleave reads and writes of the stored
     * state.
     */
    private val gate = Mutex()
    private val origin = ServerSettings.address("https://playlist.backend.example")
    private val videoId = Regex("[A-Za-z0-9_-]{11}")
    private val playlistId = Regex("[A-Za-z0-9_-]{10,130}")

    /**
     * Returns the stored state only if it parses and has version 1, a count of 51 to 999 and a
     * valid playlist id; missing or malformed state yields null instead of throwing.
     */
    private fun state(): JSONObject? = try {
        JSONObject(prefs.getString("state", "").orEmpty()).takeIf {
            it.optInt("version") == 1 && it.optInt("count") in 51..999 && playlistId.matches(it.optString("id"))
        }
    } catch (_: Throwable) {
        null
    }

    /**
     * Keeps entries whose id matches videoId and whose trimmed title, cut to 300 characters,
     * passes TeraSongFilter. An array that is empty or longer than 999 gives an empty list,
     * non-object entries are skipped, and for a repeated id only the first entry is kept.
     */
    private fun tracks(root: JSONObject): List<TalvavelDiscovery.Track> {
        val array = root.optJSONArray("tracks") ?: return emptyList()
        if (array.length() !in 1..999) return emptyList()
        return buildList {
            repeat(array.length()) { index ->
                val item = array.optJSONObject(index) ?: return@repeat
                val id = item.optString("id")
                val title = item.optString("title").trim().take(300)
                if (videoId.matches(id) && TeraSongFilter.accepts(title, 0L)) {
                    add(TalvavelDiscovery.Track(id, title, TeraDiscoveryPlayback.url(id)))
                }
            }
        }.distinctBy { it.id }
    }

    /**
     * Needs no lock and no network; the result is empty when no valid state is stored.
     */
    fun cached(): List<TalvavelDiscovery.Track> = state()?.let { tracks(it) }.orEmpty()

    /**
     * An absent, JSON null or blank token means there is no further page. A token that is present
     * but too long or has other characters throws, which aborts load.
     */
    private fun token(root: JSONObject): String? =
        if (!root.has("nextPageToken") || root.isNull("nextPageToken")) null else {
            val value = root.getString("nextPageToken")
            if (value.isBlank()) null
            else if (value.length > 4000 || !value.matches(Regex("[A-Za-z0-9_+=/%:.-]+")))
                throw IllegalArgumentException("Invalid HOME page token")
            else value
        }

    private suspend fun post(path: String, body: JSONObject): JSONObject {
        currentCoroutineContext().ensureActive()
        val connection = URL(origin + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // With redirects off, any 3xx response fails the status check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 25_000
            connection.setRequestProperty("Origin", origin)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Language", locale)
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Cache-Control", "no-store")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Only HTTP 200 is accepted; a 404 gets its own message.
            check(connection.responseCode == HttpURLConnection.HTTP_OK) {
                if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND)
                    "HOME setup needs the matching Cloudflare update first."
                else "HOME setup unavailable (HTTP ${connection.responseCode})"
            }
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The body is read in 8 KiB chunks and rejected as soon as it would pass
                    // 1,700,000 bytes, before the oversized chunk is written.
                    if (output.size() + read > 1_700_000) throw IllegalStateException("HOME response too large")
                    output.write(buffer, 0, read)
                }
            }
            // Checks for cancellation again after the blocking read, so a cancelled load neither
            // parses nor saves a late response.
            currentCoroutineContext().ensureActive()
            return JSONObject(output.toString(Charsets.UTF_8.name()))
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Replaces the tracks in root with id and title only, because tracks rebuilds the URL from the
     * id. commit is synchronous, and a failed write throws.
     */
    private fun save(root: JSONObject, songs: List<TalvavelDiscovery.Track>) {
        root.put("tracks", JSONArray().also { array ->
            songs.forEach { array.put(JSONObject().put("id", it.id).put("title", it.title)) }
        })
        check(prefs.edit().putString("state", root.toString()).commit()) { "HOME playlist could not be saved" }
    }

    private suspend fun publish(
        onProgress: ((List<TalvavelDiscovery.Track>) -> Unit)?,
        songs: List<TalvavelDiscovery.Track>
    ) {
        // The callback runs on the main thread and gets a copy, so later changes to songs don't
        // alter a list it holds.
        onProgress?.let { update -> withContext(Dispatchers.Main) { update(songs.toList()) } }
    }

    suspend fun load(onProgress: ((List<TalvavelDiscovery.Track>) -> Unit)? = null): List<TalvavelDiscovery.Track> = gate.withLock {
        withContext(Dispatchers.IO) {
            val current = state()
            val cached = current?.let { tracks(it) }.orEmpty()
            // A stored list that is marked complete is returned as is.
            if (current != null && current.optBoolean("complete") && cached.isNotEmpty()) {
                publish(onProgress, cached)
                return@withContext cached
            } else if (current != null && cached.size >= 51 && token(current) == null) {
                current.put("count", cached.size).put("complete", true)
                save(current, cached)
                publish(onProgress, cached)
                return@withContext cached
            }

            // Continue a stored partial download, otherwise ask the server for a fresh HOME playlist.
            val resumable = current != null && cached.isNotEmpty() && (current.optBoolean("complete") || token(current) != null)
            // A fresh start validates the response and saves and publishes the first page before
            // any further paging.
            val root = if (resumable) current else post("/api/home/start", JSONObject().put("locale", locale)).let { response ->
                check(response.optInt("version") == 1) { "Unsupported HOME response" }
                val playlist = response.optJSONObject("playlist") ?: error(response.optString("error", "No suitable HOME playlist found"))
                check(playlist.optInt("count", -1) in 51..999 && playlistId.matches(playlist.optString("id"))) { "HOME playlist must contain 51–999 tracks" }
                val profile = response.getJSONObject("profile")
                val newState = JSONObject()
                    .put("version", 1)
                    .put("id", playlist.getString("id"))
                    .put("count", playlist.optInt("count"))
                    .put("title", playlist.optString("title"))
                    .put("country", profile.optString("country", "WORLDWIDE"))
                    .put("profile", profile)
                    .put("tracks", response.getJSONArray("tracks"))
                    .put("processed", response.optInt("processed"))
                    .put("nextPageToken", token(response) ?: JSONObject.NULL)
                    .put("complete", false)
                val newSongs = tracks(newState)
                check(newSongs.isNotEmpty()) { "HOME playlist has no available songs" }
                // processed is the number the server reports having scanned, and it must be
                // between 1 and 999.
                check(newState.optInt("processed") in 1..999) { "Invalid HOME playlist size" }
                save(newState, newSongs)
                publish(onProgress, newSongs)
                newState
            }
            var page = root ?: error("Required value was null.")
            val songs = tracks(page).toMutableList()
            val seen = HashSet<String>()
            var pageCount = 0
            var pageToken = token(page)
            // Fetch the remaining pages, saving progress after each one; at most 40 distinct page tokens.
            while (pageToken != null) {
                currentCoroutineContext().ensureActive()
                // Each token may be sent only once, and at most 40 pages are fetched; a repeated
                // token or a 41st page ends the loop with an error.
                check(seen.add(pageToken) && ++pageCount <= 40) { "HOME page did not advance; tap RETRY" }
                val newer = post("/api/playlist/page", JSONObject()
                    .put("id", page.getString("id"))
                    .put("pageToken", pageToken)
                    .put("country", page.getString("country")))
                val nextToken = token(newer)
                check(nextToken != pageToken) { "HOME page did not advance; tap RETRY" }
                val processed = newer.optInt("processed", -1)
                check(processed >= 0) { "Invalid HOME page" }
                // processed adds up across pages, while songs only counts usable, distinct tracks.
                val nextProcessed = page.optInt("processed") + processed
                val newTracks = tracks(JSONObject().put("tracks", newer.getJSONArray("tracks")))
                val merged = (songs + newTracks).distinctBy { it.id }
                // Example: 990 processed so far plus 12 on this page gives 1002. The stored state
                // is deleted, listeners get an empty list and load fails, so the next call starts
                // over.
                if (nextProcessed > 999 || merged.size > 999) {
                    prefs.edit().remove("state").commit()
                    publish(onProgress, emptyList())
                    error("HOME playlist changed beyond the 999-track limit. Tap RETRY.")
                }
                songs.clear()
                songs.addAll(merged)
                // Saving after every page lets a cancelled or failed load resume later from
                // nextToken.
                page.put("processed", nextProcessed)
                page.put("nextPageToken", nextToken ?: JSONObject.NULL)
                save(page, songs)
                publish(onProgress, songs)
                pageToken = nextToken
            }
            // With fewer than 51 songs, the saved state has no next token and isn't complete, so
            // the next load requests a new playlist.
            check(songs.size >= 51) { "HOME has fewer than 51 usable songs. Tap RETRY." }
            page.put("count", songs.size).put("complete", true)
            save(page, songs)
            songs
        }
    }
}
