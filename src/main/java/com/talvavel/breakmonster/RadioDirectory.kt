package com.talvavel.breakmonster

import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

fun isRadioHttpUrl(url: String): Boolean {
    val scheme = Uri.parse(url).scheme
    return (scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)) &&
        !url.startsWith("https://www.youtube.com/watch?v=", ignoreCase = true)
}

object RadioDirectory {
    data class Country(val name: String, val code: String)

    private val mirrors = listOf(
        "https://de1.api.radio-browser.info",
        "https://at1.api.radio-browser.info",
        "https://nl1.api.radio-browser.info",
    )

    val countries: List<Country> by lazy {
        // Built from the ISO country codes, named in English and sorted case-insensitively.
        Locale.getISOCountries()
            .map { Country(Locale("", it).getDisplayCountry(Locale.ENGLISH), it) }
            .filter { it.name.isNotBlank() }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
    }

    suspend fun stations(code: String, offset: Int, limit: Int = 80): List<RadioStation> =
        withContext(Dispatchers.IO) {
            // This runs outside the mirror loop, so a code like "de" fails at once with
            // IllegalArgumentException.
            require(code.matches(Regex("[A-Z]{2}")))
            var lastError: Exception? = null
            for (base in mirrors) {
                try {
                    val query = "hidebroken=true&order=votes&reverse=true&limit=$limit&offset=$offset"
                    val connection = URL("$base/json/stations/bycountrycodeexact/$code?$query")
                        .openConnection() as HttpURLConnection
                    connection.connectTimeout = 8000
                    connection.readTimeout = 12000
                    connection.setRequestProperty(
                        "User-Agent",
                        "BrakeMonsterPRO/266 (Radio Browser client)",
                    )
                    connection.setRequestProperty("Accept", "application/json")
                    // The first mirror that returns a 2xx response ends the loop. The connection
                    // is closed whether parsing succeeds or fails.
                    return@withContext try {
                        readStations(connection, code)
                    } finally {
                        connection.disconnect()
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    lastError = e
                }
            }
            // Only the last mirror's error message is kept.
            throw IllegalStateException(lastError?.message ?: "Radio directory unavailable")
        }

    private fun readStations(connection: HttpURLConnection, code: String): List<RadioStation> {
        // A non-2xx status throws here, and the caller then tries the next mirror.
        if (connection.responseCode !in 200..299) {
            error("Radio directory HTTP ${connection.responseCode}")
        }
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        val raw = JSONArray(body)
        val parsed = ArrayList<RadioStation>()
        for (i in 0 until raw.length()) {
            val item = raw.optJSONObject(i) ?: continue
            val name = item.optString("name").trim().take(120)
            val url = item.optString("url_resolved").takeIf { isRadioHttpUrl(it) }
                ?: item.optString("url").takeIf { isRadioHttpUrl(it) }
            // Playlist links are skipped; only direct stream URLs are kept.
            val playable = url != null && url
                .substringBefore('?')
                .lowercase()
                .let { path ->
                    !(path.endsWith(".pls") || path.endsWith(".m3u") ||
                        path.endsWith(".asx") || path.endsWith(".xspf"))
                }
            // A missing lastcheckok defaults to 1, so the station is kept.
            if (name.isNotBlank() && url != null && playable && item.optInt("lastcheckok", 1) != 0) {
                parsed.add(RadioStation(item.optString("stationuuid"), name, url, code))
            }
        }
        // The results are ordered by votes, so the first entry for a repeated URL is the one kept.
        return parsed.distinctBy { it.url }
    }
}
