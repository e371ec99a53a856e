/*
 * Reads and writes radio presets through the web admin page of the device at the given IPv4 peer,
 * sending every request over one chosen Android Network. list fetches listPresets, checks the JSON
 * strictly and returns only the filled slots, keyed by id; save sends addPreset for one slot. Both
 * go through request, which performs a bounded GET and accepts only an HTTP 200 whose JSON repeats
 * the action and carries result OK. Every other outcome throws IllegalStateException.
 */
package com.talvavel.breakmonster

import android.net.Network
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class WifiCambridgeWebAdmin(peer: Inet4Address, private val network: Network) {
    private val endpoint = "http://${peer.hostAddress}/service-management"

    /**
     * A null presets field counts as empty only if confirmEmpty returns true. With reportedZero,
     * ids up to 100 are accepted, but a filled slot above capacity still throws: for capacity 0, a
     * blank id 5 passes and a named id 5 fails.
     */
    fun list(capacity: Int, reportedZero: Boolean = false, confirmEmpty: () -> Boolean): Map<Int, WifiCambridgePresets.Station> {
        val response = request("listPresets")
        if (response.isNull("presets")) {
            if (confirmEmpty()) return emptyMap()
            throw IllegalStateException("Check failed.")
        }
        val presets = response.getJSONArray("presets")
        val maximum = if (reportedZero) 100 else capacity
        if (presets.length() > maximum) throw IllegalStateException("Check failed.")
        val stations = mutableMapOf<Int, WifiCambridgePresets.Station>()
        val identities = mutableSetOf<Int>()
        for (index in 0 until presets.length()) {
            val preset = presets.getJSONObject(index)
            // The id may arrive as a number or a string, since toString then toIntOrNull accepts
            // both. A repeated id throws because identities.add returns false for it.
            val identity = preset.get("id").toString().toIntOrNull()
            if (identity == null || identity !in 1..maximum || !identities.add(identity)) throw IllegalStateException("Check failed.")
            val name = (preset.get("name") as String).trim()
            val rawUrl = preset.opt("url")
            // url must be absent, JSON null or a string, and a blank string becomes null.
            if (!preset.isNull("url") && rawUrl !is String) throw IllegalStateException("Check failed.")
            val url = (rawUrl as? String)?.trim()?.takeIf(String::isNotEmpty)
            // Blank slots are skipped; filled ones must lie within the real capacity.
            if (name.isNotEmpty() || url != null) {
                if (identity > capacity) throw IllegalStateException("Check failed.")
                stations[identity] = WifiCambridgePresets.Station(name, url)
            }
        }
        return stations
    }

    fun save(position: Int, liveUrl: String) {
        // The name is fixed and only the url is URL-encoded; position is not range-checked here.
        request("addPreset", "&id=$position&name=TERAPHON&url=${URLEncoder.encode(liveUrl, "UTF-8")}")
    }

    private fun request(action: String, parameters: String = ""): JSONObject {
        // Opening through the Network keeps the request on that network instead of the default
        // route.
        val connection = network.openConnection(URL("$endpoint?action=$action$parameters")) as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 3_000
            connection.readTimeout = 3_000
            // Redirects are not followed, so a 3xx reply fails the 200 check and throws.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Cache-Control", "no-cache, no-store")
            if (connection.responseCode != 200) throw IllegalStateException("Check failed.")
            val body = connection.inputStream.use { stream ->
                val buffer = ByteArrayOutputStream()
                val bytes = ByteArray(4_096)
                while (true) {
                    val count = stream.read(bytes)
                    if (count < 0) break
                    // Refuse bodies larger than 128 KiB.
                    if (buffer.size() + count > 128 * 1_024) throw IllegalStateException("Check failed.")
                    buffer.write(bytes, 0, count)
                }
                buffer.toString("UTF-8")
            }
            val response = JSONObject(body)
            // optString returns an empty string for a missing key, so a reply without action or
            // result is rejected.
            if (response.optString("action") != action || response.optString("result") != "OK") {
                throw IllegalStateException("Check failed.")
            }
            return response
        } finally {
            // Runs on success and on every throw, so the connection is always released.
            connection.disconnect()
        }
    }
}
