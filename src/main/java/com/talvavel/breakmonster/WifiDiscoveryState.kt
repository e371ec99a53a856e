/*
 * State the discovery flow publishes: DLNA devices, mDNS adverts, a scanning flag, and network and
 * error text.
 */
package com.talvavel.breakmonster

data class WifiDiscoveryState(
    val dlna: List<WifiUpnp.Device> = emptyList(),
    val advertised: List<WifiAdvertisement> = emptyList(),
    val scanning: Boolean = false,
    val network: String = "",
    val details: String = "",
)
