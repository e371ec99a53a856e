/*
 * Finds which HTTP API endpoint answers for a LinkPlay-based device and then sends player commands
 * to it. `identify` orders scheme and port candidates by brand, queries getStatusEx on each and
 * keeps the first whose JSON looks like a LinkPlay identity. For WiiM devices over HTTPS, a
 * certificate failure leads to a retry with `WifiLinkPlayTls`, which is pinned only after the
 * reply passes the identity check. The adapter it builds reuses that scheme, port and TLS setup
 * for every later `call`.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.util.Log
import java.net.URL
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import org.json.JSONObject

internal class LinkPlayAdapter private constructor(
    override val device: WifiUpnp.Device,
    private val lan: WifiLanNetwork.Lan,
    private val scheme: String,
    private val port: Int,
    private val tls: WifiLinkPlayTls?
) : WifiNetworkAdapter {
    override val protocol = "LINKPLAY"

    companion object {
        fun identify(context: Context, d: WifiUpnp.Device): LinkPlayAdapter {
            val lan = WifiLanNetwork.choose(context, d.address)
                ?: throw IllegalArgumentException("Required value was null.")
            // Brand detection searches manufacturer, model and mDNS name together,
            // case-insensitively.
            val identity = buildString {
                append(d.manufacturer).append(' ')
                append(d.model).append(' ')
                append(d.mdnsName)
            }
            val wiim = identity.contains("wiim", true)
            // Arylic tries plain HTTP first, WiiM tries HTTPS on 443 and then 4443, and other
            // devices try HTTPS and then HTTP.
            val candidates = when {
                identity.contains("arylic", true) -> listOf("http" to 80, "https" to 443)
                wiim -> listOf("https" to 443, "https" to 4443)
                else -> listOf("https" to 443, "http" to 80)
            }
            var last: Exception? = null
            for ((scheme, port) in candidates) {
                try {
                    var pinnedTls: WifiLinkPlayTls? = null
                    val text = try {
                        get(lan, d.address, scheme, port,
                            "/httpapi.asp?command=getStatusEx")
                    } catch (first: Exception) {
                        // The pinned-TLS retry happens only for a WiiM over HTTPS after a
                        // handshake or peer-verification failure; any other error goes to the
                        // outer catch and the next candidate.
                        if (!wiim ||
                            scheme != "https" ||
                            (first !is SSLHandshakeException &&
                                    first !is SSLPeerUnverifiedException)
                        ) throw first
                        val tls = WifiLinkPlayTls(context, d)
                        pinnedTls = tls
                        get(lan, d.address, scheme, port,
                            "/httpapi.asp?command=getStatusEx", tls)
                    }
                    val json = JSONObject(text)
                    val family = json.optString("project").ifBlank {
                        json.optString("priv_prj")
                    }
                    // Because `&&` binds tighter than `||`, this rejects a blank project name, or
                    // a reply with neither uuid nor firmware.
                    if (family.isBlank() || !json.has("uuid") && !json.has("firmware")) {
                        error("Unrecognized LinkPlay identity")
                    }
                    val uuid = json.optString("uuid")
                    // Pinning waits until the reply has been accepted as a LinkPlay identity.
                    pinnedTls?.pinAfterIdentification()
                    Log.i("TERAPHON_WIFI",
                        "LINKPLAY_ID model=$family uuid=$uuid scheme=$scheme pinned=${pinnedTls != null}")
                    return LinkPlayAdapter(d, lan, scheme, port, pinnedTls)
                } catch (e: Exception) {
                    last = e
                }
            }
            // All candidates failed, and the last failure is kept as the cause.
            throw IllegalStateException("LinkPlay HTTP API unavailable", last)
        }
    }

    private fun call(command: String) = get(
        lan, device.address, scheme, port,
        "/httpapi.asp?command=$command", tls
    )

    override fun start(url: String, mime: String, title: String) {
        // The URL is placed unescaped in the command path, so a query or a line break would alter
        // the request.
        require(
            URL(url).query == null &&
                    url.none { it == '\r' || it == '\n' }
        )
        // Only a reply of exactly "OK", ignoring surrounding whitespace, counts as acceptance.
        check(call("setPlayerCmd:play:$url").trim() == "OK") {
            "LinkPlay rejected PLAY"
        }
    }

    override fun status(): NetworkPlayback {
        val json = JSONObject(call("getPlayerStatus"))
        // Missing keys give empty strings, so the first key that holds an http or https URL wins.
        val stream = listOf("streamUrl", "uri", "uriStr", "url").asSequence()
            .map { json.optString(it) }
            .firstOrNull { it.startsWith("http://") || it.startsWith("https://") }
        // The player counts as playing only when status equals "play", in any letter case.
        return NetworkPlayback(json.optString("status").equals("play", true), stream)
    }

    override fun stop() {
        call("setPlayerCmd:stop")
    }
}
