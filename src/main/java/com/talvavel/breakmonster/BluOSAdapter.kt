/*
 * Drives a BluOS player over plain HTTP. Each command is a GET to the device's address on a
 * resolved port, and the XML reply's root element is read for named fields. start sends the URL to
 * /Play and checks the reply's state. status reads /Status into a NetworkPlayback, and stop calls
 * /Stop, ignoring what the reply contains.
 */
package com.talvavel.breakmonster

import android.content.Context
import java.net.URL
import java.net.URLEncoder

/** BluOS player: plays, reports and stops a URL through its HTTP control API on the advertised port. */
internal class BluOSAdapter(context: Context, override val device: WifiUpnp.Device) : WifiNetworkAdapter {
    override val protocol = "BLUOS"
    /**
     * Construction throws IllegalArgumentException when WifiLanNetwork.choose returns null for the
     * device's address, so an adapter only exists with a chosen network.
     */
    private val lan = WifiLanNetwork.choose(context, device.address)
        ?: throw IllegalArgumentException("Required value was null.")
    private val port = URL(device.location).port.takeIf { it in 1..65535 } ?: 11000

    private fun call(path: String) = WifiUpnpXml.parse(get(lan, device.address, "http", port, path)).documentElement

    /**
     * Takes the first element with that tag anywhere below this element, trimmed. A missing tag
     * gives an empty string rather than null, so the state checks simply fail to match.
     */
    private fun org.w3c.dom.Element.field(name: String) =
        getElementsByTagName(name).item(0)?.textContent?.trim().orEmpty()

    override fun start(url: String, mime: String, title: String) {
        val reply = call("/Play?url=" + URLEncoder.encode(url, "UTF-8"))
        // The player answers <state>play</state> (or stream) once it accepted the URL.
        check(reply.field("state").let { it == "play" || it == "stream" }) { "BluOS rejected PLAY" }
    }

    override fun status(): NetworkPlayback {
        val status = call("/Status")
        val stream = status.field("streamUrl").takeIf { it.startsWith("http://") || it.startsWith("https://") }
        // Blank title parts are dropped before joining, so one non-blank part appears alone. Two
        // blank parts become a null title.
        val title = listOf(status.field("title1"), status.field("title2")).filter(String::isNotBlank).joinToString(" – ")
        return NetworkPlayback(status.field("state").let { it == "play" || it == "stream" }, stream, title.ifBlank { null })
    }

    override fun stop() {
        call("/Stop")
    }
}
