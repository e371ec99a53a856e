/*
 * Validates a transfer deep link, downloads the playlist it points to and remembers which
 * transfers were already saved. verifiedTransferUri pulls the endpoint out of the link's url
 * parameter and accepts it only if it matches the configured server or the fixed transfer host.
 * transferKey hashes that endpoint into the key that previouslySaved and markSaved look up in one
 * shared-preferences string set. fetch runs on the IO dispatcher, reads a size-capped JSON body
 * and turns it into a title plus deduplicated track pairs.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Imports playlists shared through a cloud transfer link.
 */
object CloudPlaylistTransfer {
    data class Playlist(
        val title: String,
        val tracks: List<Pair<String, String>>
    )

    /**
     * Bounds the raw array length. Duplicates are dropped later, so the result can hold fewer
     * tracks.
     */
    private const val MAX_TRACKS = 10_000
    /**
     * Checked before each chunk is written. For example, 1,699,000 bytes buffered plus an
     * 8192-byte read gives 1,707,192, which fails.
     */
    private const val TRANSFER_LIMIT_BYTES = 1_700_000
    private val videoId = Regex("^[A-Za-z0-9_-]{11}$")
    // Transfer ids: 32 URL-safe characters.
    private val transferToken = Regex("^[A-Za-z0-9_-]{32}$")

    // Accepts only HTTPS transfer links on the known hosts.
    fun verifiedTransferUri(deepLink: Uri): Uri {
        // Only the deep link's scheme and host are checked here. The endpoint itself comes from
        // its url query parameter.
        require(deepLink.scheme in setOf("brakemonster", "talvavel") && deepLink.host == "save-playlist") {
            "Invalid playlist action"
        }
        val manifest = deepLink.getQueryParameter("url") ?: error("Transfer address missing")
        val served = Uri.parse(manifest)
        val stored = Uri.parse(ServerSettings.address("https://playlist-cloud.example"))
        // The path must be exactly api, transfers, then a 32-character token. A port of -1 means
        // none was given in the address.
        val valid = served.scheme == stored.scheme &&
            served.host?.lowercase() in setOf(stored.host, "playlist.transfer-host.example") &&
            served.port in setOf(stored.port, -1, 443) &&
            served.userInfo == null && served.query == null && served.fragment == null &&
            served.pathSegments.size == 3 &&
            served.pathSegments[0] == "api" &&
            served.pathSegments[1] == "transfers" &&
            transferToken.matches(served.pathSegments[2])
        require(valid) { "Unknown playlist transfer source" }
        return served
    }

    /**
     * Gives 64 lowercase hex characters. Each byte is masked to 0..255 so negative bytes format
     * correctly.
     */
    fun transferKey(endpoint: Uri): String =
        MessageDigest.getInstance("SHA-256")
            .digest(endpoint.toString().toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    fun previouslySaved(context: Context, key: String): Boolean =
        context.getSharedPreferences("breakmonster_cloud", Context.MODE_PRIVATE)
            .getStringSet("saved_transfers_v1", emptySet()).orEmpty().contains(key)

    fun markSaved(context: Context, key: String) {
        val prefs = context.getSharedPreferences("breakmonster_cloud", Context.MODE_PRIVATE)
        val current = prefs.getStringSet("saved_transfers_v1", emptySet()).orEmpty()
        // Keeps at most 40 receipts.
        val updated = (current.toList().takeLast(39) + key).toSet()
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(prefs.edit().putStringSet("saved_transfers_v1", updated).commit()) {
            "Import receipt not saved"
        }
    }

    suspend fun fetch(endpoint: Uri): Playlist = withContext(Dispatchers.IO) {
        val connection = (URL(endpoint.toString()).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 25_000
            // A redirect comes back as a non-200 code and is reported as unavailable, so the
            // request stays on the validated host.
            instanceFollowRedirects = false
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-store")
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                error(
                    if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND)
                        "Playlist transfer expired. Press SAVE PLAYLIST on the website again."
                    else "Transfer unavailable (HTTP ${connection.responseCode})"
                )
            }
            val body = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    if (body.size() + count > TRANSFER_LIMIT_BYTES) error("Playlist too large to import")
                    body.write(buffer, 0, count)
                }
            }
            val json = JSONObject(body.toString("UTF-8"))
            // optInt yields 0 when version is absent, so a missing version is rejected.
            if (json.optInt("version") != 1) error("Unsupported transfer format")
            val title = json.optString("title").trim().take(200)
            if (title.isEmpty()) error("Playlist title missing")
            val array = json.getJSONArray("tracks")
            if (array.length() !in 1..MAX_TRACKS) error("Invalid number of songs")
            val seen = HashSet<String>()
            val tracks = ArrayList<Pair<String, String>>(array.length())
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val id = item.optString("id")
                val trackTitle = item.optString("title").trim()
                // One malformed item fails the whole import rather than being skipped.
                if (!videoId.matches(id) || trackTitle.isBlank()) error("Invalid item in playlist")
                // On a repeated id, the first title is kept.
                if (seen.add(id)) tracks.add(trackTitle to "https://www.youtube.com/watch?v=$id")
            }
            if (tracks.isEmpty()) error("Playlist has no valid songs")
            Playlist(title, tracks)
        } finally {
            // Runs on every error path too, since the error calls throw inside the try.
            connection.disconnect()
        }
    }
}
