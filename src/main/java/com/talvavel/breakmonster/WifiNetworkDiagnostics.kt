/*
 * Finds the phone's local network link and reachable LAN endpoints, then measures TCP connect
 * times to them. local picks a WifiLanNetwork.Lan, derives an http gateway URI from its default
 * IPv4 route and reads the Wi-Fi signal. endpoints turns UPnP device locations and CAST
 * advertisements into deduplicated address and port pairs. test probes up to four of these over
 * the network that contains them, and Result sums the replies and flags instability.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock

import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object WifiNetworkDiagnostics {
    data class LocalLink(val name: String, val gateway: Uri?, val signal: Int?, val isWifi: Boolean)
    data class Endpoint(val name: String, val address: Inet4Address, val port: Int)
    data class Probe(val endpoint: Endpoint, val samples: List<Long?>) {
        val replies = samples.filterNotNull()
        /**
         * Null when every attempt failed.
         */
        val medianMs = replies.median()
    }
    data class Result(val probes: List<Probe>) {
        val attemptCount = probes.sumOf { it.samples.size }
        val replyCount = probes.sumOf { it.replies.size }
        /**
         * A probe counts as unstable if any attempt got no reply, the median exceeds 100 ms, or
         * the replies spread more than 80 ms; for example, samples [20, 110, 30] have median 30
         * but a spread of 90, so they are unstable.
         */
        val unstable = probes.any {
            it.replies.size < it.samples.size ||
                (it.medianMs ?: 0) > 100 ||
                (it.replies.size >= 2 && it.replies.max() - it.replies.min() > 80)
        }
    }

    fun local(context: Context, preferredAddress: String?): LocalLink? {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val networks = WifiLanNetwork.available(context)
        val preferred = preferredAddress.ipv4()
            ?.let { phone -> networks.filter { it.contains(phone) }.maxByOrNull(WifiLanNetwork.Lan::prefix) }
        val active = preferred ?: networks.firstOrNull { it.network == manager.activeNetwork } ?: networks.firstOrNull()
            ?: return null
        val gateway = manager.getLinkProperties(active.network)?.routes
            ?.firstNotNullOfOrNull { route ->
                val address = route.gateway as? Inet4Address ?: return@firstNotNullOfOrNull null
                // A gateway is kept only if it is on a default route, inside the chosen subnet,
                // private or link-local, not the wildcard address and not the phone's own address.
                address.takeIf {
                    route.isDefaultRoute && active.contains(it) &&
                        (it.isSiteLocalAddress || it.isLinkLocalAddress) &&
                        !it.isAnyLocalAddress && it != active.address
                }
            }
            ?.hostAddress?.let { Uri.Builder().scheme("http").encodedAuthority(it).build() }
        val isWifi = active.label.startsWith("Wi-Fi")
        // The name is the label text before " ·", or the whole label if there is none.
        return LocalLink(
            name = active.label.substringBefore(" ·"),
            gateway = gateway,
            signal = isWifi.takeIf { it }?.let { wifiSignal(context, manager, active, networks) },
            isWifi = isWifi
        )
    }

    /**
     * On Q and later the RSSI comes from the network's transport info; readings outside -126..-1
     * are treated as missing.
     */
    private fun wifiSignal(
        context: Context,
        manager: ConnectivityManager,
        active: WifiLanNetwork.Lan,
        networks: List<WifiLanNetwork.Lan>
    ): Int? {
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            .takeIf { it }
            ?.let { manager.getNetworkCapabilities(active.network) }
            ?.transportInfo
            .let { it as? WifiInfo }
            ?.rssi
            ?.takeIf { it in -126..-1 }
            ?.let { return it }
        // Fall back to WifiManager's connection info, but only when all Wi-Fi entries share one network.
        val wifiNetworks = networks.filter { it.label.startsWith("Wi-Fi") }
        // Zero Wi-Fi entries, or entries on different networks, give null, because WifiManager's
        // connection info cannot be matched to one of them.
        if (wifiNetworks.map { it.network }.distinct().size != 1) return null
        // Any exception from the deprecated lookup becomes null.
        return runCatching {
            @Suppress("DEPRECATION")
            context.applicationContext.getSystemService(WifiManager::class.java).connectionInfo?.rssi
        }.getOrNull()?.takeIf { it in -126..-1 }
    }

    fun endpoints(devices: List<WifiUpnp.Device>, advertised: List<WifiAdvertisement>): List<Endpoint> =
        (devices.mapNotNull { device ->
            val url = Uri.parse(device.location)
            val address = url.host.ipv4() ?: return@mapNotNull null
            val port = url.port.takeIf { it in 1..65_535 } ?: when (url.scheme) {
                "http" -> 80
                "https" -> 443
                else -> null
            } ?: return@mapNotNull null
            Endpoint(device.name.ifBlank { address.hostAddress.orEmpty() }, address, port)
        } + advertised.filter { it.protocol == "CAST" }.mapNotNull { service ->
            val address = service.address.ipv4() ?: return@mapNotNull null
            val port = service.port?.takeIf { it in 1..65_535 } ?: return@mapNotNull null
            Endpoint(service.name.ifBlank { address.hostAddress.orEmpty() }, address, port)
        }).distinctBy { it.address to it.port }

    suspend fun test(context: Context, endpoints: List<Endpoint>): Result = withContext(Dispatchers.IO) {
        // Endpoints outside every available network are dropped before the first four are taken.
        val candidates = WifiLanNetwork.available(context).let { networks ->
            endpoints.mapNotNull { endpoint ->
                networks.filter { it.contains(endpoint.address) }
                    .maxByOrNull(WifiLanNetwork.Lan::prefix)
                    ?.let { endpoint to it }
            }
        }.take(4)
        Result(coroutineScope {
            candidates.map { (endpoint, network) ->
                async {
                    // Each probe makes three attempts 120 ms apart; each sample is the connect
                    // time in ms, or null on failure or the 450 ms timeout.
                    Probe(endpoint, List(3) { attempt ->
                        if (attempt > 0) delay(120)
                        runCatching {
                            // Using the network's socket factory sends the connection over that
                            // network rather than the default one.
                            network.network.socketFactory.createSocket().use { socket ->
                                val start = SystemClock.elapsedRealtime()
                                socket.connect(InetSocketAddress(endpoint.address, endpoint.port), 450)
                                SystemClock.elapsedRealtime() - start
                            }
                        }.getOrNull()
                    })
                }
            }.map { it.await() }
        })
    }

    private fun String?.ipv4(): Inet4Address? {
        val parsed = this?.split('.')?.takeIf { it.size == 4 }
            ?.map { it.toIntOrNull() ?: return null }
            ?.takeIf { p -> p.all { it in 0..255 } } ?: return null
        return InetAddress.getByAddress(parsed.map(Int::toByte).toByteArray()) as? Inet4Address
    }

    private fun List<Long>.median(): Long? =
        sorted().takeIf(List<Long>::isNotEmpty)?.let { (it[(it.lastIndex) / 2] + it[it.size / 2]) / 2 }
}
