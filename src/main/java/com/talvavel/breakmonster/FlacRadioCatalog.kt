/*
 * Builds a RadioStation list from a JSON asset, keeping only entries whose url passes
 * isRadioHttpUrl, marking each as a FLAC candidate, and keeping the first entry for each URL.
 */
package com.talvavel.breakmonster

import android.content.Context
import org.json.JSONArray

object FlacRadioCatalog {
    /**
     * Any failure, such as a missing asset, malformed JSON or a missing required key, returns an
     * empty list for the whole catalog, not just the bad entry.
     */
    fun load(context: Context): List<RadioStation> = runCatching {
        val text = context.assets.open("flac_radio_catalog.json").bufferedReader().use { it.readText() }
        val array = JSONArray(text)
        (0 until array.length()).mapNotNull { index ->
            val item = array.getJSONObject(index)
            val url = item.getString("url")
            if (!isRadioHttpUrl(url)) return@mapNotNull null
            // The fields id, name and url are required, while the others are optional; a missing
            // status becomes "unverified".
            RadioStation(
                stationUuid = item.getString("id"),
                name = item.getString("name"),
                url = url,
                sampleRateKhz = item.optString("sampleRateKhz"),
                genre = item.optString("genres"),
                flacCandidate = true,
                verificationStatus = item.optString("verificationStatus", "unverified")
            )
        }.distinctBy { it.url }
    }.getOrDefault(emptyList())
}
