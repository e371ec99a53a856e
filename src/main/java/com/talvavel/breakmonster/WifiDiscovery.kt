package com.talvavel.breakmonster

import android.content.Context
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Receivers found so far; a device looked up by address joins the DLNA list once, by id or location. */
class WifiDiscovery {
    private val mutable = MutableStateFlow(WifiDiscoveryState())
    val state: StateFlow<WifiDiscoveryState> = mutable.asStateFlow()

    fun addDevice(device: WifiUpnp.Device) = mutable.update { scan ->
        val key = device.id.ifBlank { device.location }
        scan.copy(dlna = scan.dlna.filterNot { it.id.ifBlank { it.location } == key } + device)
    }

    /** One LAN scan (blocking), SSDP then mDNS: its devices join the list, its networks and errors are shown. */
    fun scan(context: Context) {
        mutable.update { it.copy(scanning = true) }
        val found = runCatching { WifiUpnp.scan(context) }
            .getOrElse { WifiUpnp.ScanResult(emptyList(), emptyList(), 0, listOf(it.message ?: it.javaClass.simpleName)) }
        found.devices.forEach(::addDevice)
        // LinkPlay and BluOS players advertise themselves over mDNS rather than SSDP.
        WifiVendorDiscovery.discover(context).forEach(::addDevice)
        mutable.update { it.copy(scanning = false, network = found.networks.joinToString(), details = found.errors.joinToString("\n")) }
    }
}

/**
 * The single model of a "Wi-Fi speaker", merging every discovery source.
 *
 * DLNA devices, Cast routes and mDNS adverts are matched on a normalised device
 * identity. Cast routes merge into the DLNA device with the same identity, so one
 * speaker is one row with the union of its protocols. Keys are source-namespaced
 * (`dlna:` / `cast:` / `mdns:`); the result is de-duplicated by key and sorted by
 * name.
 */
internal fun wifiReceiverList(
    scan: WifiDiscoveryState,
    cast: WifiCastState,
): List<WifiReceiver> {
    val out = mutableListOf<WifiReceiver>()

    // Rows without an id fall back to the location as the key, so a blank id still yields a
    // distinct key.
    scan.dlna.forEach { d ->
        out +=
            WifiReceiver(
                key = "dlna:${d.id.ifBlank { d.location }}",
                name = d.name,
                address = runCatching { d.address.hostAddress }.getOrNull(),
                protocols =
                    setOf(
                        d.vendorProtocol?.name ?: if (d.cambridgeModel != null) "CAMBRIDGE" else "DLNA",
                    ),
                dlna = d,
            )
    }

    // Merge Cast routes onto the DLNA row with the same identity; otherwise they
    // surface as their own CAST-only entries.
    cast.routes.forEach { route ->
        val rid = route.identity.identity()
        // A route whose id isn't UUID-like never merges. Otherwise it joins only the first DLNA
        // row with the same identity.
        val idx = if (rid == null) -1 else out.indexOfFirst { it.dlna?.id.identity() == rid }
        if (idx >= 0) {
            val existing = out[idx]
            // A Tera receiver's row is left without CAST and without the route.
            if (existing.dlna?.isTeraReceiver == true) return@forEach
            out[idx] =
                existing.copy(
                    protocols = existing.protocols + "CAST",
                    castRoute = route.id,
                )
        } else {
            out +=
                WifiReceiver(
                    key = "cast:${route.id}",
                    name = route.name,
                    address = route.address,
                    protocols = setOf("CAST"),
                    castRoute = route.id,
                )
        }
    }

    // mDNS adverts that no discovery (DLNA/Cast) already represents.
    scan.advertised.forEach { adv ->
        val aid = adv.identity.identity()
        // Checked against all DLNA devices and Cast routes, including a Tera row that kept no
        // CAST. Adverts without a usable identity always stay.
        val covered =
            (aid != null && scan.dlna.any { it.id.identity() == aid }) ||
                (aid != null && cast.routes.any { it.identity.identity() == aid })
        if (!covered) {
            out +=
                WifiReceiver(
                    key = "mdns:${adv.key}",
                    name = adv.name,
                    address = adv.address,
                    protocols = setOf(adv.protocol),
                )
        }
    }

    // distinctBy keeps the first row per key, so insertion order decides duplicates. Sorting
    // ignores case.
    return out.distinctBy { it.key }.sortedBy { it.name.lowercase() }
}

/** Canonical speaker identity: lower-cased, without `uuid:` prefix and dashes. */
private fun String?.identity(): String? {
    if (this == null) return null
    // For example, "uuid:1234ABCD-5678-90EF-1234-567890ABCDEF" becomes 32 lowercase hex
    // characters.
    val s =
        lowercase()
            .removePrefix("uuid:")
            .replace("-", "")
    // UUID-ish only (16..64 hex).
    return s.takeIf { it.length in 16..64 && it.all { c -> c in 'a'..'f' || c in '0'..'9' } }
}
