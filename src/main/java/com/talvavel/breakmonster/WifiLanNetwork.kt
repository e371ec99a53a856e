/*
 * Finds this device's local IPv4 subnets and picks the one that a given peer address belongs to.
 * available asks ConnectivityManager for every network, keeps the Wi-Fi or Ethernet ones that are
 * not VPNs, and turns each IPv4 link address into a Lan with its prefix length and a display
 * label. choose then keeps the Lans whose subnet holds the peer and returns the longest-prefix
 * match.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.InetAddress

object WifiLanNetwork {
    data class Lan(
        val network: Network,
        val address: Inet4Address,
        val prefix: Int,
        val label: String,
    ) {
        fun contains(peer: InetAddress): Boolean {
            val a = peer.address
            val b = address.address
            // A 16-byte IPv6 peer never matches.
            if (a.size != 4) return false
            // Clamped to 0..32, so a prefix of 0 matches every IPv4 peer.
            val bits = prefix.coerceIn(0, 32)
            for (i in 0 until bits) {
                // Bit i lies in byte i / 8; for i = 9 that is byte 1 with mask 0x40.
                val mask = 1 shl (7 - i % 8)
                val idx = i / 8
                if ((a[idx].toInt() and mask) != (b[idx].toInt() and mask)) return false
            }
            return true
        }
    }

    fun available(context: Context): List<Lan> {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        return cm.allNetworks
            .flatMap { network ->
                val caps = cm.getNetworkCapabilities(network)
                val wifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                val ethernet = caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
                val link = cm.getLinkProperties(network)
                if (!wifi && !ethernet ||
                    caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true ||
                    link ==
                    null
                ) {
                    return@flatMap emptyList<Lan>()
                }
                link.linkAddresses.mapNotNull { linkAddress ->
                    val addr = linkAddress.address as? Inet4Address ?: return@mapNotNull null
                    if (addr.isLoopbackAddress) return@mapNotNull null
                    Lan(
                        network = network,
                        address = addr,
                        prefix = linkAddress.prefixLength,
                        label = "${if (wifi) "Wi-Fi" else "Ethernet"} · ${link.interfaceName ?: "LAN"} · ${addr.hostAddress}/${linkAddress.prefixLength}",
                    )
                }
            }
            .distinctBy { it.address.hostAddress }
    }

    /**
     * Returns null when no subnet holds the peer; when subnets overlap, the longest prefix wins.
     */
    fun choose(
        context: Context,
        peer: InetAddress,
    ): Lan? = available(context).filter { it.contains(peer) }.maxByOrNull { it.prefix }
}
