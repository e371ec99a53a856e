/*
 * Tells a paired receiver about call and playback phases for one stream at a time, over the pinned
 * HTTPS channel set up by TeraReceiverPairing.secure. sync first fetches a session value with a
 * GET and keeps it as the epoch, then posts numbered commands that carry it; manual posts PAUSE or
 * PLAY only after sync has done this for the same stream. The URI, epoch, support flag and counter
 * are shared mutable state, and passing a different URI resets all of them.
 */
package com.talvavel.breakmonster

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

class TeraReceiverSmartControl {
    /**
     * null means not yet known, false means the session GET got 404, and true means a session was
     * obtained.
     */
    private var supported: Boolean? = null
    private var epoch = ""
    private var stream = ""
    /**
     * Increased before each POST and shared by sync and manual; it is reset only when the URI
     * changes.
     */
    private var sequence = 0L

    fun sync(
        device: WifiUpnp.Device,
        uri: String,
        phase: TeraReceiverPhase,
    ): String? {
        if (stream != uri) {
            stream = uri
            epoch = ""
            sequence = 0L
            supported = null
        }
        if (supported == false) return null
        if (epoch.isEmpty()) {
            // A null body makes this a GET. A 404 returns null and marks the stream unsupported,
            // so later calls return null with no request until the URI changes; an exception
            // leaves supported null, so the next call tries again.
            val session = request(device, uri, "/receiver/audio", null)
                ?: return null.also { supported = false }
            require(Regex("[0-9a-f]{64}").matches(session)) { "Invalid Receiver session" }
            epoch = session
            supported = true
        }
        // Right after a new URI the first command is "1 CALL_START"; a manual pause that follows
        // sends "2 PAUSE".
        return request(device, uri, "/receiver/audio", "${++sequence} ${phase.name}")
    }

    fun manual(
        device: WifiUpnp.Device,
        uri: String,
        pause: Boolean,
    ): String? {
        // Returns null without sending unless sync has already obtained an epoch for this same
        // URI.
        if (stream != uri || supported != true || epoch.isEmpty()) return null
        return request(
            device,
            uri,
            "/receiver/transport",
            "${++sequence} ${if (pause) "PAUSE" else "PLAY"}",
        )
    }

    private fun request(
        device: WifiUpnp.Device,
        uri: String,
        path: String,
        body: String?,
    ): String? {
        require(
            device.isTeraReceiver &&
                Regex("[0-9a-f]{64}").matches(device.av.token)
        )
        val parsed = URL(device.pairingUrl.substringBeforeLast('/') + path)
        // The host must equal the device's literal address string, whereas open in
        // TeraReceiverPairing compares against the host of the location URL.
        require(parsed.protocol == "https" && parsed.host == device.address.hostAddress)
        val connection = (device.av.network?.openConnection(parsed) ?: parsed.openConnection()) as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 2_200
            connection.readTimeout = 2_200
            TeraReceiverPairing.secure(connection, device.fingerprint, device.av.token)
            connection.setRequestProperty("X-Tera-Stream", uri)
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("X-Tera-Epoch", epoch)
                connection.setRequestProperty("Content-Type", "text/plain")
                val bytes = body.toByteArray(Charsets.US_ASCII)
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val code = connection.responseCode
            // A 404 means unsupported only for the session GET; after a POST it falls through to
            // the check below and throws.
            if (code == HttpURLConnection.HTTP_NOT_FOUND && body == null) return null
            // A 409 clears the epoch before throwing, so the next sync fetches a new session while
            // supported stays true.
            if (code == HttpURLConnection.HTTP_CONFLICT) {
                epoch = ""
                error("Receiver session changed")
            }
            check(code == HttpURLConnection.HTTP_OK) { "Smart Receiver HTTP $code" }
            val response = connection.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                // At most 129 bytes are read, and reaching 129 throws, so a response can be at
                // most 128 bytes before trimming.
                while (out.size() < 129) {
                    val byte = input.read()
                    if (byte < 0) break
                    out.write(byte)
                }
                require(out.size() < 129) { "Receiver response too large" }
                out.toString("US-ASCII").trim()
            }
            return response
        } finally {
            connection.disconnect()
        }
    }
}
