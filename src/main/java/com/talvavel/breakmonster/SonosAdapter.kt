/*
 * Plays streams on a Sonos zone by addressing its group coordinator. The coordinator is resolved
 * once, at construction, from the zone group state and then described again from its advertised
 * location. Status and stop go through a generic UPnP transport bound to that coordinator. Start
 * rewrites http URLs into the Sonos radio scheme, and owns accepts either form when matching what
 * the device reports as playing.
 */
package com.talvavel.breakmonster

import android.content.Context
import org.w3c.dom.Element
import java.net.InetAddress
import java.net.URL

/**
 * coordinator reads selectedId while device is being initialized; this works because constructor
 * properties are set before body initializers.
 */
class SonosAdapter(context: Context, selected: WifiUpnp.Device, private val selectedId: String = selected.id) : WifiNetworkAdapter {
    override val protocol = "SONOS"
    override val device = coordinator(context, selected)
    private val transport = GenericUPnPAdapter(device)

    override fun status(): NetworkPlayback {
        val base = transport.status()
        // Stream metadata is fetched only while playing; any failure leaves the title null.
        if (!base.playing || !device.av.actions.contains("GetPositionInfo")) return base
        val metadata = runCatching {
            val result = WifiUpnp.soap(device.av, "GetPositionInfo", "InstanceID" to "0")
            WifiUpnpXml.parse(result["TrackMetaData"].orEmpty()).getElementsByTagNameNS("*", "streamContent").item(0)?.textContent
        }.getOrNull()
        return base.copy(title = metadata)
    }

    override fun start(url: String, mime: String, title: String) {
        WifiUpnp.start(device, "x-rincon-mp3radio://${url.removePrefix("http://")}", mime, title)
    }

    override fun stop() = transport.stop()

    override fun owns(observed: String, sent: String) = observed == sent || observed == "x-rincon-mp3radio://${sent.removePrefix("http://")}"

    /** Resolves the coordinator of the Sonos zone group that contains the selected zone. */
    private fun coordinator(context: Context, selected: WifiUpnp.Device): WifiUpnp.Device {
        val id = selectedId.removePrefix("uuid:").ifBlank { throw IllegalArgumentException("Sonos zone has no identity") }
        val topology = checkNotNull(selected.topology) { "Sonos group topology unavailable" }
        val document = WifiUpnpXml.parse(WifiUpnp.soap(topology, "GetZoneGroupState")["ZoneGroupState"].orEmpty())
        val groups = document.getElementsByTagName("ZoneGroup")
        for (groupIndex in 0 until groups.length) {
            val group = groups.item(groupIndex) as Element
            val members = group.getElementsByTagName("ZoneGroupMember")
            val memberNodes = (0 until members.length).map { members.item(it) as Element }
            // Groups that don't list the selected zone are skipped; ids are compared without the
            // uuid: prefix.
            if (memberNodes.none { it.getAttribute("UUID") == id }) continue
            val coordinatorId = group.getAttribute("Coordinator")
            // When the selected zone leads its own group, no further lookup is made.
            if (coordinatorId == id) return selected
            val coordinatorNode = memberNodes.singleOrNull { it.getAttribute("UUID") == coordinatorId }
                ?: error("Sonos group coordinator unavailable")
            val location = coordinatorNode.getAttribute("Location") ?: error("Sonos group coordinator unavailable")
            val url = URL(location)
            val address = InetAddress.getByName(url.host)
            // The coordinator's location must be plain http without credentials, on an address
            // that WifiLanNetwork.choose accepts.
            require(url.protocol == "http" && url.userInfo == null && WifiLanNetwork.choose(context, address) != null)
            return WifiUpnp.describe(context, location).also {
                // The described device must report Sonos and the same id the group named as
                // coordinator, or construction fails.
                require(it.vendorProtocol == WifiNetworkProtocol.SONOS && it.id.removePrefix("uuid:") == coordinatorId)
            }
        }
        // Reached when no group lists the selected zone.
        error("Sonos group coordinator unavailable")
    }
}
