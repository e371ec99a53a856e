/*
 * Sends one HTTPS request to a paired receiver's mute endpoint, either GET to read or POST with
 * MUTE or UNMUTE to set, and returns the mute state the receiver reports. Preconditions fail fast
 * through require. Non-200 codes map to readable errors. A reply other than MUTED or UNMUTED, or
 * one that disagrees with the requested value, fails the call.
 */
package com.talvavel.breakmonster

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException

/** Reads or sets the speaker output mute of a TERAPHON Windows Receiver. */
object TeraReceiverOutputMute {
    @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    private fun request(device: WifiUpnp.Device, value: Boolean?): Boolean {
        require(device.isTeraReceiver && device.pairingUrl.isNotBlank()) { "This is not a TERAPHON Receiver" }
        // The stored token must be exactly 64 lowercase hex characters before any connection is
        // opened.
        require(Regex("[0-9a-f]{64}").matches(device.av.token)) { "Receiver authorization missing — reconnect with PIN" }
        val host = device.address; require(host.isSiteLocalAddress || host.isLinkLocalAddress) { "Receiver must be on the local network" }
        // The endpoint replaces the last path segment of the pairing URL, then must stay HTTPS on
        // the device's own address.
        val endpoint = URL(device.pairingUrl.substringBeforeLast('/')+"/receiver/mute")
        require(endpoint.protocol=="https" && endpoint.host==host.hostAddress) { "Invalid Receiver address" }
        // Uses the openConnection of device.av.network when it is non-null, otherwise the default
        // route.
        val connection = (device.av.network?.openConnection(endpoint) ?: endpoint.openConnection()) as HttpURLConnection
        try {
            connection.connectTimeout=3500; connection.readTimeout=3500
            // Redirects come back as non-200 codes rather than being followed.
            connection.instanceFollowRedirects=false
            TeraReceiverPairing.secure(connection, device.fingerprint, device.av.token)
            if (value==null) connection.requestMethod="GET" else {
                connection.requestMethod="POST"; connection.doOutput=true
                connection.setRequestProperty("Content-Type","text/plain")
                connection.outputStream.use { it.write((if(value)"MUTE" else "UNMUTE").toByteArray(Charsets.US_ASCII)) }
            }
            val code=connection.responseCode
            if (code!=200) error(when(code){ 401->"Receiver authorization expired — reconnect with PIN"; 404->"Update Windows TERAPHON Receiver to v1.9"; 423->"RECEIVER BUSY — another TERAPHON is connected"; else->"Windows Receiver mute HTTP $code"})
            val text=connection.inputStream.bufferedReader().use { it.readText() }.trim()
            check(text=="MUTED"||text=="UNMUTED") { "Windows Receiver did not confirm output mute" }
            // A null value means a read, so any confirmed state is accepted.
            val actual=text=="MUTED"; check(value==null||actual==value) { "Windows Receiver did not apply requested mute" }
            return actual
        } finally { connection.disconnect() }
    }

    @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    fun get(device: WifiUpnp.Device): Boolean = request(device, null)
    @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    fun set(device: WifiUpnp.Device, mute: Boolean): Boolean = request(device, mute)
}
