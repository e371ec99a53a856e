package com.talvavel.breakmonster

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

/**
 * The WebView the cloud playlist site runs in. It exposes TeraCloudNativeStateBridge as
 * "TeraCloudState" and TeraPlaylistResultsBridge as "BrakePlaylistResults", injects their observer
 * scripts once a page has loaded and keeps navigation on the website. The site address is a
 * setting (ServerSettings); the panel reads state, expanded and results and calls the actions.
 */
@SuppressLint("SetJavaScriptEnabled")
class TeraCloudWebHost(context: Context) {
    val state = mutableStateOf(TeraCloudNativeState())
    val expanded = mutableStateOf<Map<Int, List<TeraCloudOption>>>(emptyMap())
    val results = mutableStateOf<List<TeraPlaylistChoice>>(emptyList())
    val loading = mutableStateOf(true)
    val site: String = ServerSettings.address(TeraCloudProtocol.SITE)

    val webView = WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        addJavascriptInterface(
            TeraCloudNativeStateBridge(this, { state.value = it }, { index, options -> expanded.value = expanded.value + (index to options) }),
            "TeraCloudState"
        )
        addJavascriptInterface(TeraPlaylistResultsBridge(this) { results.value = it }, "BrakePlaylistResults")
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                !TeraCloudProtocol.isWebsite(request.url) && !request.url.toString().startsWith(site)

            override fun onPageFinished(view: WebView, url: String?) {
                loading.value = false
                view.evaluateJavascript(TERA_CLOUD_NATIVE_STATE_JS, null)
                view.evaluateJavascript(TERA_CLOUD_RESULTS_OBSERVER_JS, null)
            }
        }
        loadUrl(site)
    }

    /** Trigger filters (128 and up) are opened on the page so their options are reported. */
    fun openFilter(domIndex: Int) {
        if (domIndex in 128 until 192) webView.evaluateJavascript(teraCloudOpenFilterJs(domIndex), null)
    }

    fun chooseFilter(domIndex: Int, value: String) = webView.evaluateJavascript(teraCloudChooseFilterJs(domIndex, value), null)

    fun choose(index: Int) = webView.evaluateJavascript(teraCloudChooseResultJs(index), null)

    fun closeResults() {
        results.value = emptyList()
        webView.evaluateJavascript(TERA_CLOUD_CLOSE_RESULTS_JS, null)
    }

    fun clear() = webView.evaluateJavascript(TERA_CLOUD_CLEAR_SEARCH_JS, null)

    /** The query goes into the page's search field, whose input listeners run the search (as the clear script relies on). */
    fun search(query: String) = webView.evaluateJavascript(
        "(function(){var input=document.querySelector('#searchInput, #search-input, #searchQuery, #query, input[type=\"search\"]');" +
            "if(input){input.value=${JSONObject.quote(query)};input.dispatchEvent(new Event('input',{bubbles:true}));}})();",
        null,
    )

    fun retry() {
        loading.value = true
        webView.loadUrl(site)
    }

    fun destroy() = webView.destroy()
}
