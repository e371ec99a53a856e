/*
 * Keeps an ordered list of favourite radio stations in a Compose snapshot list, loaded once from a
 * JSON string in shared preferences and rewritten after each change. decode drops entries whose
 * url fails isRadioHttpUrl and collapses duplicate URLs, so the URL acts as the key for contains,
 * add, remove and moveRelative. UI mutations write asynchronously with apply, while restore writes
 * with commit. The single instance comes from shared.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONArray
import org.json.JSONObject

class RadioFavoritesStore private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("brakemonster_bmr_favorites", Context.MODE_PRIVATE)
    val entries: SnapshotStateList<RadioStation> = mutableStateListOf<RadioStation>()

    /**
     * If the stored text is not a valid JSON array, the list starts empty instead of crashing, and
     * the bad value stays until the next write.
     */
    init { entries.addAll(runCatching { decode(JSONArray(prefs.getString("favorites_v1", "[]"))) }.getOrElse { emptyList() }) }

    /**
     * Non-object items and invalid URLs are skipped, and distinctBy keeps the first entry for each
     * URL.
     */
    private fun decode(array: JSONArray) = (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        item.optString("url").takeIf(::isRadioHttpUrl)?.let {
            // Names longer than 120 characters are truncated on load.
            RadioStation(item.optString("stationuuid"), item.optString("name").take(120), it,
                item.optString("countrycode"), item.optString("sampleRateKhz"), item.optString("genre"), item.optBoolean("flacCandidate"), item.optString("verificationStatus", "unverified"))
        }
    }.distinctBy { it.url }

    fun contains(url: String) = entries.any { it.url == url }
    /**
     * Invalid or already-present URLs are ignored without a write.
     */
    fun add(station: RadioStation) { if (isRadioHttpUrl(station.url) && !contains(station.url)) { entries.add(station); persistAsync() } }
    /**
     * Persists even when no entry matched.
     */
    fun remove(url: String) { entries.removeAll { it.url == url }; persistAsync() }

    /**
     * In [A,B,C,D], moving A after C gives from 0 and to 2; removing A leaves [B,C,D], and
     * inserting at 2 gives [B,C,A,D]. Returns false if either URL is absent, both are equal, or
     * the entry is already in place, such as moving B after A in [A,B].
     */
    fun moveRelative(url: String, anchorUrl: String, after: Boolean): Boolean {
        val from = entries.indexOfFirst { it.url == url }
        var to = entries.indexOfFirst { it.url == anchorUrl }
        if (from < 0 || to < 0 || url == anchorUrl) return false
        // Target index is computed for the list after the moved entry has been removed
        if (after) { if (to < from) to++ } else if (to >= from) to--
        if (to == from) return false
        val station = entries.removeAt(from)
        entries.add(to, station)
        prefs.edit().putString("favorites_v1", toJson().toString()).apply()
        return true
    }

    /**
     * Writes the same keys decode reads, so the output can be fed back through restore.
     */
    fun toJson(): JSONArray = JSONArray().also { array -> entries.forEach { array.put(JSONObject().put("stationuuid", it.stationUuid).put("name", it.name).put("url", it.url).put("countrycode", it.countryCode).put("sampleRateKhz", it.sampleRateKhz).put("genre", it.genre).put("flacCandidate", it.flacCandidate).put("verificationStatus", it.verificationStatus)) } }
    /**
     * Decodes before clearing, so the list is replaced from already-filtered data; persist throws
     * if commit reports failure.
     */
    fun restore(array: JSONArray) { val list = decode(array); entries.clear(); entries.addAll(list); persist() }
    private fun persist() { check(prefs.edit().putString("favorites_v1", toJson().toString()).commit()) }
    private fun persistAsync() = prefs.edit().putString("favorites_v1", toJson().toString()).apply()
    /**
     * The application context keeps the singleton from holding the calling Activity, and later
     * calls ignore their context.
     */
    companion object { @Volatile private var instance: RadioFavoritesStore? = null; fun shared(context: Context) = instance ?: synchronized(this) { instance ?: RadioFavoritesStore(context.applicationContext).also { instance = it } } }
}
