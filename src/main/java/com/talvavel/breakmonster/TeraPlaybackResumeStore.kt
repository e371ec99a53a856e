/*
 * Persists a playback checkpoint in private shared preferences and restores it, returning null
 * whenever the stored data is missing or fails validation. save may skip rewriting the entry list,
 * in which case the stored index and other fields are read back against the list stored earlier.
 * clear wipes every key, so the next load returns null.
 */
package com.talvavel.breakmonster

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

class TeraPlaybackResumeStore(context: Context) {
    private val preferences = context.getSharedPreferences("tera_playback_resume_v1", Context.MODE_PRIVATE)

    /**
     * Any JSON error or failed require inside runCatching becomes null, as do the early returns
     * for a missing entries string or index.
     */
    fun load(): TeraPlaybackCheckpoint? = runCatching {
        val values = preferences.all
        val json = values["entries"] as? String ?: return null
        val entries = JSONArray(json).let { array ->
            (0 until array.length()).map { index ->
                val entry = array.getJSONObject(index)
                val uri = entry.getString("uri")
                // Only file, content, http and https URIs are accepted.
                require(uri.substringBefore(':') in setOf("file", "content", "http", "https"))
                BreakPlaybackService.Entry(uri, entry.getString("name"))
            }
        }
        val index = values["index"] as? Int ?: return null
        require(index in entries.indices)
        // Duplicate URIs reject the whole checkpoint.
        require(entries.map { it.uri }.distinct().size == entries.size)
        // A missing duration counts as 0, and the position is clamped into it: position 90000 with
        // duration 60000 loads as 60000.
        val duration = (values["duration"] as? Int ?: 0).coerceAtLeast(0)
        TeraPlaybackCheckpoint(
            entries = entries,
            currentIndex = index,
            positionMs = (values["position"] as? Int ?: 0).coerceIn(0, duration),
            durationMs = duration,
            playlistContext = values["context"] as? String,
            random = values["random"] as? Boolean ?: false,
            repeat = values["repeat"] as? Boolean ?: false,
            repeatOne = values["repeatOne"] as? Boolean ?: false,
            trackFormat = values["format"] as? String ?: "",
            repeatLast = values["repeatLast"] as? Boolean ?: false
        )
    }.getOrNull()

    fun save(checkpoint: TeraPlaybackCheckpoint, writeEntries: Boolean) {
        val editor = preferences.edit()
        if (writeEntries) editor.putString("entries", JSONArray().apply {
            checkpoint.entries.forEach {
                put(JSONObject().put("uri", it.uri).put("name", it.name))
            }
        }.toString())
        editor.putInt("index", checkpoint.currentIndex)
            .putInt("position", checkpoint.positionMs)
            .putInt("duration", checkpoint.durationMs)
            .putString("context", checkpoint.playlistContext)
            .putBoolean("random", checkpoint.random)
            .putBoolean("repeat", checkpoint.repeat)
            .putBoolean("repeatOne", checkpoint.repeatOne)
            .putBoolean("repeatLast", checkpoint.repeatLast)
            .putString("format", checkpoint.trackFormat)
            .apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }
}
