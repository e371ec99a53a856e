/*
 * Pairs the app with a receiver over HTTPS and keeps the result in private shared preferences,
 * storing the pinned certificate fingerprint under "cert:<id>" and the issued token under
 * "token:<id>". Every request goes through open, which checks the URL and then calls secure, so
 * the server certificate must match the device fingerprint and any stored token is sent as a
 * bearer header. Once the device fingerprint differs from the saved one, token returns nothing
 * until pair succeeds with a PIN and stores the new fingerprint and token together.
 */
package com.talvavel.breakmonster

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

object TeraReceiverPairing {
    private fun prefs(context: Context) =
        context.getSharedPreferences("tera_receiver_pairing", Context.MODE_PRIVATE)

    /**
     * Returns "" when a fingerprint is stored for the id and differs from the given one; otherwise
     * it returns the stored token, or "" if there is none. Example: stored cert aa…, device now
     * bb… gives "", so no Authorization header is sent.
     */
    fun token(context: Context, id: String, fingerprint: String): String =
        if (prefs(context).getString("cert:$id", null)?.let { it != fingerprint } == true) ""
        else prefs(context).getString("token:$id", "").orEmpty()

    /**
     * True only when a fingerprint was saved earlier and now differs; a device that was never
     * paired gives false.
     */
    fun requiresPinAfterCertificateChange(
        context: Context,
        device: WifiUpnp.Device,
    ) = prefs(context).getString("cert:${device.id}", null)?.let { it != device.fingerprint } ?: false

    private fun open(device: WifiUpnp.Device, url: String, token: String): HttpURLConnection {
        val parsed = URL(url)
        // Throws IllegalArgumentException unless the URL is https to the same host as the device's
        // location, so the PIN and token only go to that host.
        require(parsed.protocol == "https" &&
                parsed.host == URL(device.location).host)
        // Uses the device's network when one is set, otherwise the default route.
        val connection = (device.av.network?.openConnection(parsed) ?:
        parsed.openConnection()) as HttpURLConnection
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        // Redirects are not followed, so the request stays on the URL checked above.
        connection.instanceFollowRedirects = false
        secure(connection, device.fingerprint, token)
        return connection
    }

    fun secure(connection: HttpURLConnection, fingerprint: String, token: String) {
        // Throws IllegalArgumentException for a non-HTTPS connection, because the pinning below
        // only applies to TLS.
        require(connection is HttpsURLConnection)
        // Trust only the certificate whose SHA-256 digest matches the pinned fingerprint.
        val trust = object : X509TrustManager {
            override fun checkClientTrusted(
                chain: Array<out X509Certificate>,
                authType: String,
            ) = throw CertificateException("Client certificates not supported")

            override fun checkServerTrusted(
                chain: Array<out X509Certificate>,
                authType: String,
            ) {
                val certificate =
                    chain.firstOrNull() ?: throw CertificateException("No certificate")
                // Only the first certificate in the chain is checked: it must be within its
                // validity dates, and its SHA-256 over the DER encoding, as 64 lowercase hex
                // digits, must equal fingerprint exactly, so an uppercase fingerprint never
                // matches.
                certificate.checkValidity()
                val actual =
                    MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
                        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
                if (actual != fingerprint)
                    throw CertificateException("Receiver certificate mismatch")
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        // The context holds only this trust manager, so the system CA store plays no part in the
        // handshake.
        connection.sslSocketFactory = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf(trust), null)
        }.socketFactory
        // The certificate is pinned, so the host name is not checked.
        connection.hostnameVerifier = HostnameVerifier { _, _ -> true }
        // A blank token adds no header, which is how pair sends an unauthenticated request after a
        // certificate change.
        if (token.isNotBlank())
            connection.setRequestProperty("Authorization", "Bearer $token")
    }

    fun available(context: Context, device: WifiUpnp.Device) {
        val connection = open(
            device,
            device.pairingUrl.substringBeforeLast('/') + "/availability",
            token(context, device.id, device.fingerprint)
        )
        try {
            when (connection.responseCode) {
                // 404 is handled like 200, so a receiver without this endpoint counts as
                // available.
                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_NOT_FOUND -> Unit
                423 ->
                    throw IllegalStateException("RECEIVER BUSY — another TERAPHON is connected")

                else -> throw IllegalStateException("Receiver HTTP ${connection.responseCode}")
            }
        } finally {
            connection.disconnect()
        }
    }

    fun ready(context: Context, device: WifiUpnp.Device): Boolean {
        val token = token(context, device.id, device.fingerprint)
        // With no usable token the device counts as not ready, and no request is made.
        if (token.isBlank()) return false
        val connection = open(
            device,
            device.pairingUrl.substringBeforeLast('/') + "/status",
            token,
        )
        try {
            return when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> true
                // 401 gives false instead of an exception.
                HttpURLConnection.HTTP_UNAUTHORIZED -> false
                423 ->
                    throw IllegalStateException("RECEIVER BUSY — another TERAPHON is connected")

                else ->
                    throw IllegalStateException("Receiver HTTP ${connection.responseCode}")
            }
        } finally {
            connection.disconnect()
        }
    }

    fun pair(context: Context, device: WifiUpnp.Device, pin: String) {
        // The PIN must be exactly four ASCII digits, checked before any connection is opened.
        require(Regex("[0-9]{4}").matches(pin)) { "Enter four digits" }
        val rotatedCertificate = requiresPinAfterCertificateChange(context, device)
        // After a certificate change the old token is left out, so the PIN alone authorizes the
        // request.
        val token = if (rotatedCertificate) "" else token(context, device.id, device.fingerprint)
        val connection = open(device, device.pairingUrl, token)
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "text/plain")
            // The body is written before responseCode is read, because reading the code sends the
            // request.
            connection.outputStream.use { it.write(pin.toByteArray(Charsets.US_ASCII)) }
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> Unit
                401 -> throw IllegalStateException("Incorrect PIN")
                429 -> throw IllegalStateException("Too many attempts. Wait one minute.")
                423 ->
                    throw IllegalStateException("RECEIVER BUSY — another TERAPHON is connected")

                else -> throw IllegalStateException("Receiver HTTP ${connection.responseCode}")
            }
            val issued = connection.inputStream.use {
                it.bufferedReader().readLine().orEmpty()
            }
            // Only the first response line is read; unless it is 64 lowercase hex digits,
            // IllegalArgumentException is thrown and nothing is saved.
            require(Regex("[a-f0-9]{64}").matches(issued)) { "Invalid pairing response" }
            // commit writes both keys together and synchronously; a false result becomes
            // IllegalStateException, so a normal return means the fingerprint and token are stored
            // as a pair.
            check(
                prefs(context).edit()
                    .putString("cert:${device.id}", device.fingerprint)
                    .putString("token:${device.id}", issued)
                    .commit()
            ) { "Could not save pairing" }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Stores a token obtained without a PIN and makes no request, pinning the device's current
     * fingerprint the same way pair does.
     */
    fun rememberToken(context: Context, device: WifiUpnp.Device, value: String) {
        require(Regex("[0-9a-f]{64}").matches(value)) { "Invalid Receiver token" }
        check(
            prefs(context).edit()
                .putString("cert:${device.id}", device.fingerprint)
                .putString("token:${device.id}", value)
                .commit()
        ) { "Could not save Receiver pairing" }
    }

    fun forgetToken(context: Context, device: WifiUpnp.Device) {
        token(context, device.id, device.fingerprint)
        // Removes only the token; the saved fingerprint stays, so
        // requiresPinAfterCertificateChange still gives the same answer and token now returns "".
        check(prefs(context).edit().remove("token:${device.id}").commit()) {
            "Could not reset pairing"
        }
    }

}
