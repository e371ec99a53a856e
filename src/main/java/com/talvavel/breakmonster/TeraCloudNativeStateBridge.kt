/*
 * Validates JSON snapshots pushed from page scripts and forwards them to Kotlin callbacks. sync
 * parses a full page state and expanded parses one opened filter's option list. Both drop
 * malformed or oversized input without reporting it. Both then hop onto the WebView's thread and
 * deliver only while the current URL passes TeraCloudProtocol.isWebsite.
 */
package com.talvavel.breakmonster

import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject

/**
 * JavaScript-exposed state bridge. WebView delivers callbacks on a background
 * thread, so every parsed update is posted to the WebView's thread before the
 * callbacks run. Payload sizes are capped before JSON parsing.
 */
internal class TeraCloudNativeStateBridge(
    private val webView: WebView,
    private val onState: (TeraCloudNativeState) -> Unit,
    private val onExpanded: (Int, List<TeraCloudOption>) -> Unit,
) {
    @JavascriptInterface
    fun sync(json: String?) {
        // Oversized payloads are dropped before parsing; the limit of 64 * 1024 is 65,536
        // characters.
        if (json.isNullOrBlank() || json.length > 64 * 1024) return
        // Any JSON error makes runCatching yield null, and the elvis return discards the whole
        // update rather than delivering a partial state.
        val state = runCatching {
            val root = JSONObject(json)
            val rawFilters = root.optJSONArray("filters") ?: JSONArray()
            TeraCloudNativeState(
                status = root.optString("status").trim().take(250),
                readyTitle = root.optString("readyTitle").trim().take(180),
                trackCount = root.optString("trackCount").trim().take(40),
                busy = root.optBoolean("busy", false),
                canImport = root.optBoolean("canImport", false),
                filters = (0 until minOf(rawFilters.length(), 36)).mapNotNull { index ->
                    val filter = rawFilters.optJSONObject(index) ?: return@mapNotNull null
                    val domIndex = filter.optInt("index", -1)
                    // Only indices 0–191 are accepted, the range teraCloudChooseFilterJs requires;
                    // the -1 default for a missing key is rejected here.
                    if (domIndex !in 0 until 192) return@mapNotNull null
                    val rawOptions = filter.optJSONArray("options") ?: JSONArray()
                    // At most 400 options are read per filter; entries with a blank title are
                    // skipped, but a blank value is kept.
                    val options = (0 until minOf(rawOptions.length(), 400)).mapNotNull { optionIndex ->
                        val item = rawOptions.optJSONObject(optionIndex) ?: return@mapNotNull null
                        val title = item.optString("title").trim().take(100)
                        if (title.isEmpty()) null else TeraCloudOption(item.optString("value").take(150), title)
                    }
                    // Filters from index 128 on are kept even with fewer than two options.
                    if (options.size < 2 && domIndex < 128) return@mapNotNull null
                    TeraCloudFilter(
                        domIndex = domIndex,
                        title = filter.optString("title").ifBlank { "FILTER" }.trim().take(80),
                        selectedValue = filter.optString("selectedValue").take(150),
                        options = options,
                        displayValue = filter.optString("displayValue").trim().take(90),
                    )
                },
            )
        }.getOrNull() ?: return
        // Callbacks run on the WebView's thread, and the URL is read at delivery time, so a state
        // that arrives after the page has navigated away is dropped.
        webView.post {
            val current = runCatching { Uri.parse(webView.url) }.getOrNull() ?: return@post
            if (TeraCloudProtocol.isWebsite(current)) onState(state)
        }
    }

    @JavascriptInterface
    fun expanded(index: Int, json: String?) {
        // Only the 128–191 range produced by teraCloudOpenFilterJs is accepted. The limits are
        // tighter than in sync: 18,000 characters, 90 options and 70-character values.
        if (index !in 128 until 192 || json.isNullOrBlank() || json.length > 18_000) return
        val options = runCatching {
            val raw = JSONArray(json)
            (0 until minOf(raw.length(), 90)).mapNotNull { optionIndex ->
                val item = raw.optJSONObject(optionIndex) ?: return@mapNotNull null
                val title = item.optString("title").trim().take(90)
                if (title.isBlank()) null else TeraCloudOption(item.optString("value").take(70), title)
            }
        }.getOrNull() ?: return
        webView.post {
            val current = runCatching { Uri.parse(webView.url) }.getOrNull() ?: return@post
            if (TeraCloudProtocol.isWebsite(current)) onExpanded(index, options)
        }
    }
}
