/*
 * Exposes a UPnP device through WifiNetworkAdapter. Starting is handed to WifiUpnp.start, while
 * status and stop send SOAP actions to the device's av service for instance 0.
 */
package com.talvavel.breakmonster

class GenericUPnPAdapter(
    override val device: WifiUpnp.Device
) : WifiNetworkAdapter {

    override val protocol: String = "DLNA"

    override fun start(
        url: String,
        mime: String,
        title: String
    ) {
        WifiUpnp.start(
            device,
            url,
            mime,
            title
        )
    }

    override fun status(): NetworkPlayback {

        // Only the exact state "PLAYING" counts as playing, so other states such as paused or
        // transitioning report not playing.
        val transport = WifiUpnp.soap(
            device.av,
            "GetTransportInfo",
            "InstanceID" to "0"
        )
            .get("CurrentTransportState")

        // GetMediaInfo is called only when the service lists that action; otherwise the URI is
        // reported as null.
        val uri = if (device.av.actions.contains("GetMediaInfo")) {
            WifiUpnp.soap(
                device.av,
                "GetMediaInfo",
                "InstanceID" to "0"
            )["CurrentURI"]
        } else null

        return NetworkPlayback(
            playing = transport == "PLAYING",
            uri = uri
        )
    }

    override fun stop() {
        // The SOAP reply is not checked, so stop returns the same way whatever the device answers.
        WifiUpnp.soap(
            device.av,
            "Stop",
            "InstanceID" to "0"
        )
    }
}
