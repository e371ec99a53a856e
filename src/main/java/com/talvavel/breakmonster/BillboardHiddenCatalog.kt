/*
 * Copies yearly Billboard chart JSON files from app assets into filesDir, records a revision
 * number in shared preferences, and reads tracks back from the installed copy or, failing that,
 * from assets. ensureInstalled is skipped when isInstalled already holds; after the year files it
 * checks the 2026 tracks and writes one .bmq file per rank, with a matching preference entry.
 * cachedVideoId prefers a track's bundled id over the preference cache, and cacheVideoId updates
 * both the .bmq file and the preference. searchEntries flattens all years and re-caches known ids
 * as a side effect.
 */
package com.talvavel.breakmonster

import android.content.Context
import java.io.File
import java.io.IOException
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

object BillboardHiddenCatalog {
    /**
     * Compared with the stored "revision"; on a mismatch ensureInstalled runs again, but it still
     * skips year files that already exist.
     */
    private const val REVISION = 2
    private val years = 1959..2026
    /**
     * matches() needs the whole string to fit, so an id must be exactly 11 of these characters.
     */
    private val youtubeIdPattern = Regex("""[A-Za-z0-9_-]{11}""")

    data class ChartTrack(val rank: Int, val artist: String, val song: String, val bundledVideoId: String? = null) {
        val label get() = "$artist — $song"
        // Rank, artist and song all feed cacheKey, so a change to any of them reads as a different
        // cache entry.
        val key get() = "$rank:$artist:$song"
    }
    data class SearchEntry(val year: Int, val track: ChartTrack)

    fun isInstalled(context: Context): Boolean {
        val directory = File(context.filesDir, "hidden_billboard_years")
        val prefs = context.getSharedPreferences("hidden_billboard_catalog", Context.MODE_PRIVATE)
        /**
         * Needs both the current revision and every file from 1959 to 2026, which is 68 files.
         */
        return prefs.getInt("revision", 0) == REVISION && years.all { File(directory, "BILLBOARD_TOP_100_$it.json").isFile }
    }

    @Throws(IOException::class, JSONException::class)
    fun ensureInstalled(context: Context): Boolean {
        val directory = File(context.filesDir, "hidden_billboard_years")
        val prefs = context.getSharedPreferences("hidden_billboard_catalog", Context.MODE_PRIVATE)
        if (isInstalled(context)) return true
        // A directory that cannot be created returns false rather than throwing.
        if (!directory.exists() && !directory.mkdirs()) return false
        for (year in years) {
            val name = "BILLBOARD_TOP_100_$year.json"
            val target = File(directory, name)
            if (target.isFile) continue
            val bytes = context.assets.open("billboard/$name").use { it.readBytes() }
            // optInt gives 0 when "year" is absent, so such a file fails; require throws
            // IllegalArgumentException before anything is written.
            JSONObject(String(bytes, Charsets.UTF_8)).let { require(it.optInt("year") == year && it.optJSONArray("tracks") != null) { "Invalid Billboard chart: $year" } }
            // Writing to the .tmp file and then renaming it means the target name only appears
            // once all bytes are on disk.
            val temporary = File(directory, "$name.tmp")
            temporary.writeBytes(bytes)
            if (!temporary.renameTo(target)) throw IllegalStateException("Cannot install $name")
        }
        installBundled2026References(context)
        // The revision is saved only after every step has succeeded, and commit() returns false if
        // the write fails.
        return prefs.edit().putInt("revision", REVISION).commit()
    }

    private fun installBundled2026References(context: Context) {
        val tracks = readTracks(context, 2026)
        // Requires exactly 100 tracks ranked 1..100 in order, each with a valid id, which the !!
        // below depends on.
        require(tracks.size == 100 && tracks.withIndex().all { (index, track) ->
            track.rank == index + 1 && track.bundledVideoId?.matches(youtubeIdPattern) == true
        }) { "Invalid Billboard 2026 playlist references" }
        val encoded = BmqCodec.encodeBundledIds(tracks.map { it.bundledVideoId!! })
        val directory = File(context.filesDir, "hidden_billboard_years/bmq")
        val prefs = context.getSharedPreferences("billboard_verified_video_ids", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        tracks.zip(encoded).forEach { (track, bytes) ->
            val file = File(directory, "BILLBOARD_2026_${track.rank.toString().padStart(3, '0')}.bmq")
            // The .bmq file is rewritten only when it is missing or the stored id differs.
            if (!file.isFile || prefs.getString(cacheKey(2026, track), null) != track.bundledVideoId) BmqCodec.atomicWrite(file, bytes)
            editor.putString(cacheKey(2026, track), track.bundledVideoId)
        }
        check(editor.commit()) { "Could not save Billboard 2026 BMQ references" }
    }

    private fun cacheKey(year: Int, track: ChartTrack) = "$year:${track.key}"

    fun cachedVideoId(context: Context, year: Int, track: ChartTrack) =
        track.bundledVideoId?.takeIf { it.matches(youtubeIdPattern) }
        ?: context.getSharedPreferences("billboard_verified_video_ids", Context.MODE_PRIVATE)
            .getString(cacheKey(year, track), null)
            ?.takeIf { it.matches(youtubeIdPattern) }

    fun cacheVideoId(context: Context, year: Int, track: ChartTrack, id: String) {
        // An invalid id or a year outside the range is dropped without notice.
        if (!id.matches(youtubeIdPattern) || year !in years) return
        val prefs = context.getSharedPreferences("billboard_verified_video_ids", Context.MODE_PRIVATE)
        val bmqFile = File(context.filesDir, "hidden_billboard_years/bmq/BILLBOARD_${year}_${track.rank.toString().padStart(3, '0')}.bmq")
        runCatching {
            // A failed .bmq write is only logged, and the preference below is saved regardless.
            if (!bmqFile.isFile || prefs.getString(cacheKey(year, track), null) != id) BmqCodec.atomicWrite(bmqFile, BmqCodec.encode(id))
        }.onFailure { BlackBox.log("BILLBOARD BMQ CACHE $year #${track.rank}: ${it.message}") }
        prefs.edit().putString(cacheKey(year, track), id).apply()
    }

    fun readTracks(context: Context, year: Int): List<ChartTrack> {
        val tracks = readYear(context, year).getJSONArray("tracks")
        return (0 until tracks.length()).map { index ->
            val item = tracks.getJSONObject(index)
            // A missing "videoId" gives "", which fails the pattern and becomes null.
            val videoId = item.optString("videoId").takeIf { it.matches(youtubeIdPattern) }
            ChartTrack(item.optInt("rank", index + 1), item.optString("artist"), item.optString("song"), videoId)
        }
    }

    fun searchEntries(context: Context): List<SearchEntry> = years.flatMap { year ->
        runCatching {
            readTracks(context, year).map { track ->
                cachedVideoId(context, year, track)?.let { cacheVideoId(context, year, track, it) }
                SearchEntry(year, track)
            }
        }.onFailure { BlackBox.log("BILLBOARD LOCAL INDEX year=$year ${it.message}") }.getOrDefault(emptyList())
    }

    @Throws(IOException::class, JSONException::class)
    fun readYear(context: Context, year: Int): JSONObject {
        require(year in years)
        val installed = File(File(context.filesDir, "hidden_billboard_years"), "BILLBOARD_TOP_100_$year.json")
        // Falls back to the bundled asset when the installed copy is absent.
        val text = if (installed.isFile) installed.readText(Charsets.UTF_8) else context.assets.open("billboard/BILLBOARD_TOP_100_$year.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        return JSONObject(text)
    }
}
