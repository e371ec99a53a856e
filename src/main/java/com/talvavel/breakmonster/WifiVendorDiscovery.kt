/*
 * Finds Wi-Fi speakers advertised over DNS-SD with Android's NsdManager and turns resolved
 * services into WifiUpnp.Device values. fromService is the shared filter: discover runs a one-off
 * scan that ends when the network goes quiet, and rediscover looks for one known device by its
 * mDNS name, and both pass resolved services through it. Each call holds a Wi-Fi multicast lock
 * and its discovery listeners only while it runs and releases them in finally. A separate
 * single-slot selection lets a device chosen elsewhere be picked up once by id.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import java.net.Inet4Address
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Charsets

internal object WifiVendorDiscovery {
    // Device picked by the user; handed out once by selected() for a matching id.
    private val selection = AtomicReference<WifiUpnp.Device?>()

    /**
     * Overwrites any earlier unconsumed choice, so only the latest remembered device can ever be
     * returned.
     */
    fun rememberSelected(device: WifiUpnp.Device) {
        selection.set(device)
    }

    /**
     * Returns null when nothing is remembered or the id differs, and in that case the slot is left
     * untouched. If two callers race, only the one whose compareAndSet succeeds gets the device;
     * if the slot was replaced between get and compareAndSet, the call returns null.
     */
    fun selected(id: String): WifiUpnp.Device? {
        val remembered = selection.get()
        if (remembered?.id != id) return null
        // Clear the remembered choice so it is only consumed once.
        return remembered.takeIf { selection.compareAndSet(it, null) }
    }

    fun fromService(
        context: Context,
        info: NsdServiceInfo,
        protocol: WifiNetworkProtocol,
    ): WifiUpnp.Device? {
        // Only IPv4 hosts with a site-local or link-local address, on a LAN that
        // WifiLanNetwork.choose accepts, become devices; everything else yields null.
        val host = info.host as? Inet4Address ?: return null
        if (!host.isSiteLocalAddress && !host.isLinkLocalAddress) return null
        if (WifiLanNetwork.choose(context, host) == null) return null
        val port = info.port.takeIf { it in 1..65535 } ?: return null
        // LinkPlay devices are addressed on port 80 whatever they advertise, e.g. a service on
        // 49152 gets an id ending ":80", though the advertised port must still be in range.
        val endpointPort = if (protocol == WifiNetworkProtocol.LINKPLAY) 80 else port
        // TXT values "id" and "fn" fall back to the service name when absent or blank. For
        // example, BLUOS with no id, service name "Kitchen" and port 11000 gives the id
        // "bluos:Kitchen:11000".
        val id = info.attributes["id"]?.toString(Charsets.UTF_8)
            ?.takeIf { it.isNotBlank() } ?: info.serviceName
        val name = info.attributes["fn"]?.toString(Charsets.UTF_8)
            ?.takeIf { it.isNotBlank() } ?: info.serviceName
        // The service name is kept as mdnsName because rediscover matches sightings against it.
        return WifiUpnp.advertisedDevice(
            "${protocol.name.lowercase()}:$id:$endpointPort",
            name,
            host,
            endpointPort,
            protocol,
            model = info.attributes["model"]?.toString(Charsets.UTF_8).orEmpty(),
        ).copy(mdnsName = info.serviceName)
    }

    /**
     * BluOS is searched under two types, so one device may be sighted twice.
     */
    private val serviceTypes = mapOf(
        WifiNetworkProtocol.LINKPLAY to listOf("_linkplay._tcp."),
        WifiNetworkProtocol.BLUOS to listOf("_musc._tcp.", "_musp._tcp."),
    )

    /**
     * One NSD search of every service type above, for the LAN scan: each service found is resolved
     * in turn and becomes an advertised device through [fromService]. The search ends once no new
     * service has been found for [quietMs].
     */
    fun discover(context: Context, quietMs: Long = 5_000): List<WifiUpnp.Device> {
        val manager = context.getSystemService(NsdManager::class.java)
        // The lock is not reference-counted, so the single release in finally frees it however
        // often acquire ran.
        val multicastLock = context.applicationContext.getSystemService(WifiManager::class.java)
            .createMulticastLock("TERAPHON:Discovery").apply { setReferenceCounted(false); acquire() }
        val sightings = LinkedBlockingQueue<Pair<NsdServiceInfo, WifiNetworkProtocol>>()
        val listeners = mutableListOf<NsdManager.DiscoveryListener>()
        val devices = mutableListOf<WifiUpnp.Device>()
        try {
            serviceTypes.forEach { (protocol, types) ->
                types.forEach { type ->
                    val listener = object : NsdManager.DiscoveryListener {
                        override fun onDiscoveryStarted(serviceType: String) = Unit
                        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
                        override fun onDiscoveryStopped(serviceType: String) = Unit
                        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
                        override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit
                        // Callbacks only enqueue; resolving happens on the calling thread, one
                        // service at a time.
                        override fun onServiceFound(serviceInfo: NsdServiceInfo) { sightings.add(serviceInfo to protocol) }
                    }
                    // A type whose discovery fails to start is skipped, and stopServiceDiscovery
                    // is only called for listeners that started.
                    runCatching { manager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener) }
                        .onSuccess { listeners.add(listener) }
                }
            }
            val seen = mutableSetOf<String>()
            // With no listener started the loop is skipped and an empty list is returned. Each
            // poll waits up to quietMs, so every sighting, duplicates included, restarts the quiet
            // window.
            while (listeners.isNotEmpty()) {
                val (info, protocol) = sightings.poll(quietMs, TimeUnit.MILLISECONDS) ?: break
                // A service seen again under the same name and type is resolved once.
                if (!seen.add("${info.serviceType}/${info.serviceName}")) continue
                val resolved = AtomicReference<NsdServiceInfo>()
                // A resolve failure, an exception or a 5-second timeout leaves resolved null, and
                // that service is dropped.
                val done = CountDownLatch(1)
                runCatching {
                    @Suppress("DEPRECATION")
                    manager.resolveService(info, object : NsdManager.ResolveListener {
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = done.countDown()
                        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                            resolved.set(serviceInfo)
                            done.countDown()
                        }
                    })
                    done.await(5, TimeUnit.SECONDS)
                }
                resolved.get()?.let { fromService(context, it, protocol) }?.let(devices::add)
            }
        } finally {
            listeners.forEach { runCatching { manager.stopServiceDiscovery(it) } }
            multicastLock.release()
        }
        // Removes repeats such as one device found under both BluOS types with the same id and
        // port.
        return devices.distinctBy { it.id }
    }

    /**
     * Searches again for previous by its mDNS name and returns it with its fresh address and
     * previous.sink kept. Returns null after 5 seconds, when previous has no advertised protocol,
     * or when no discovery starts.
     */
    fun rediscover(context: Context, previous: WifiUpnp.Device): WifiUpnp.Device? {
        val protocol = previous.advertisedProtocol ?: return null
        val types = serviceTypes[protocol] ?: return null
        val manager = context.getSystemService(NsdManager::class.java)
        val multicastLock = context.applicationContext.getSystemService(WifiManager::class.java)
            .createMulticastLock("TERAPHON:Rediscovery").apply {
                setReferenceCounted(false)
                acquire()
            }
        val result = AtomicReference<WifiUpnp.Device>()
        val found = CountDownLatch(1)
        // resolving keeps at most one resolve in flight; closed makes callbacks that arrive after
        // the call ends do nothing.
        val resolving = AtomicBoolean()
        val closed = AtomicBoolean()
        val listeners = mutableListOf<NsdManager.DiscoveryListener>()
        try {
            types.forEach { type ->
                val listener = object : NsdManager.DiscoveryListener {
                    override fun onDiscoveryStarted(serviceType: String) = Unit
                    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
                    override fun onDiscoveryStopped(serviceType: String) = Unit
                    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
                    override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit

                    override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                        // Other names are ignored. A failed, thrown or mismatched resolve clears
                        // resolving, so a later sighting can try again.
                        if (serviceInfo.serviceName != previous.mdnsName ||
                            closed.get() ||
                            !resolving.compareAndSet(false, true)
                        ) return
                        runCatching {
                            @Suppress("DEPRECATION")
                            manager.resolveService(
                                serviceInfo,
                                object : NsdManager.ResolveListener {
                                    override fun onResolveFailed(
                                        serviceInfo: NsdServiceInfo,
                                        errorCode: Int,
                                    ) {
                                        resolving.set(false)
                                    }

                                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                                        resolving.set(false)
                                        if (closed.get()) return
                                        val resolved = fromService(context, serviceInfo, protocol)
                                            ?.takeIf { it.id == previous.id } ?: return
                                        result.set(resolved.copy(sink = previous.sink))
                                        found.countDown()
                                    }
                                },
                            )
                        }.onFailure { resolving.set(false) }
                    }
                }
                runCatching { manager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener) }
                    .onSuccess { listeners.add(listener) }
            }
            if (listeners.isNotEmpty()) {
                // On timeout result is still null and null is returned.
                found.await(5, TimeUnit.SECONDS)
            }
            return result.get()
        } finally {
            // Set before the listeners are stopped, so late resolve callbacks cannot publish a
            // result.
            closed.set(true)
            listeners.forEach { runCatching { manager.stopServiceDiscovery(it) } }
            multicastLock.release()
        }
    }
}
