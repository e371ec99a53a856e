package com.talvavel.breakmonster

import android.content.Context
import java.net.Inet4Address
import java.net.MalformedURLException
import java.net.UnknownHostException

/** Connects a Cambridge legacy device's UPnP preset service and web admin to [WifiCambridgePresets]. */
class CambridgeLegacyAdapter(
    private val context: Context,
    private val device: WifiUpnp.Device
) {
    /**
     * Adapts the vararg soap call so that arguments can be passed as an array.
     */
    private val call: (WifiUpnp.Service, String, Array<Pair<String, String>>) -> Map<String, String> =
        { service, action, args -> WifiUpnp.soap(service, action, *args) }

    @Throws(MalformedURLException::class, UnknownHostException::class)
    fun presetService(): WifiUpnp.Service? = WifiUpnp.cambridgePresetService(context, device)

    data class Presets(
        val admin: WifiCambridgeWebAdmin,
        val count: Int,
        val read: () -> Map<Int, WifiCambridgePresets.Station>,
        val initial: Map<Int, WifiCambridgePresets.Station>
    )

    /** Reads the preset capacity and current stations; null when the device has no IPv4 address, the service has no network, or the capacity is unknown. */
    fun read(service: WifiUpnp.Service): Presets? {
        val address = device.address as? Inet4Address ?: return null
        val network = service.network ?: return null
        val request = { action: String, arguments: Array<Pair<String, String>> -> call(service, action, arguments) }
        val capacity = WifiCambridgePresets.capacity(request) ?: return null
        // At least one slot is always read; admin.list still learns whether the device reported 0.
        val count = capacity.coerceAtLeast(1)
        val admin = WifiCambridgeWebAdmin(address, network)
        // Each call reads the device again, so retries see current stations.
        val read: () -> Map<Int, WifiCambridgePresets.Station> = {
            admin.list(count, capacity == 0) {
                WifiCambridgePresets.radioListEmpty(count) { action, arguments -> request(action, arguments) }
            }
        }
        return Presets(admin, count, read, read())
    }

    /** Saves [url] to a preset and plays it. When the presets can't be read, the url is recalled instead, or the write fails if [forceDeploy] is set. The second value, when present, retries from the reported position. */
    @Throws(MalformedURLException::class, UnknownHostException::class)
    fun start(
        url: String,
        access: WifiUpnp.Service?,
        snapshot: Presets?,
        stillCurrent: () -> Boolean,
        forceDeploy: Boolean = false,
        hasDelivery: () -> Boolean
    ): Pair<WifiCambridgePresets.Result, (() -> WifiCambridgePresets.Result)?> {
        // A given service is used first. With none found, there is no retry.
        val legacyService = access ?: presetService() ?: return WifiCambridgePresets.Result.UNSUPPORTED to null
        val request = { action: String, arguments: Array<Pair<String, String>> -> call(legacyService, action, arguments) }
        // A snapshot skips the read. If the read throws or yields null, the url is recalled, or
        // WRITE_FAILED is returned when forceDeploy is set.
        val activePresets = snapshot ?: runCatching { read(legacyService) }.getOrNull()
            ?: return (
                if (forceDeploy) WifiCambridgePresets.Result.WRITE_FAILED
                else WifiCambridgePresets.recall(url, request, stillCurrent)
            ) to null
        // Only this first attempt passes the initial stations and forceDeploy.
        val attempt = WifiCambridgePresets.start(
            url, activePresets.count, activePresets.read,
            { number -> activePresets.admin.save(number, url) },
            { number -> request("PlayPreset", arrayOf("NewPresetNumberValue" to number.toString())) },
            stillCurrent, initial = activePresets.initial,
            forceDeploy = forceDeploy
        )
        // A retry exists only when the attempt reports a position; the caller decides when to run
        // it.
        val continuation = attempt.retryPosition?.let { position ->
            {
                // The retry stops once a delivery has arrived.
                WifiCambridgePresets.start(
                    url, activePresets.count, activePresets.read,
                    { number -> activePresets.admin.save(number, url) },
                    { number -> request("PlayPreset", arrayOf("NewPresetNumberValue" to number.toString())) },
                    { stillCurrent() && !hasDelivery() }, position
                ).result
            }
        }
        return attempt.result to continuation
    }
}
