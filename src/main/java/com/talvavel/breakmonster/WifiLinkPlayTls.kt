/*
 * Pins a device's self-signed TLS certificate by its SHA-256 fingerprint, stored in private
 * preferences under the device's discovery id. configure installs a trust manager on one HTTPS
 * connection. It accepts only a single, currently valid, self-signed certificate with the expected
 * common name, and once a pin exists only the pinned fingerprint; it records each fingerprint it
 * accepts. The hostname verifier then requires the address host and that recorded fingerprint.
 * pinAfterIdentification saves the recorded fingerprint, so it must follow a successful handshake.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

class WifiLinkPlayTls(context: Context, private val device: WifiUpnp.Device) {
    private val pins = context.getSharedPreferences("wifi_linkplay_tls", Context.MODE_PRIVATE)
    /**
     * A blank device id makes construction throw IllegalStateException, so no pin is ever stored
     * under an empty key.
     */
    private val key = device.id.takeIf(String::isNotBlank)
        ?: error("WiiM has no stable discovery identity")
    private val address = device.address.hostAddress
    /**
     * Read once at construction and replaced only by pinAfterIdentification.
     */
    private var pinned = pins.getString(key, null)
    /**
     * Null until a handshake passes checkServerTrusted.
     */
    private var observedPin: String? = null

    fun configure(connection: HttpsURLConnection) {
        // The hostname verifier compares against the same address, so connections made by hostname
        // are rejected here first.
        check(connection.url.host == address)
        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
                throw CertificateException("Client certificates unsupported")

            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                val certificate = chain.singleOrNull() ?: throw CertificateException("Expected one WiiM certificate")
                certificate.checkValidity()
                val subject = certificate.subjectX500Principal.name.split(',')
                if (certificate.issuerX500Principal != certificate.subjectX500Principal ||
                    subject.none { it.equals("CN=www.linkplay.com", true) }) {
                    throw CertificateException("Unexpected WiiM certificate")
                }
                try {
                    certificate.verify(certificate.publicKey)
                } catch (error: Exception) {
                    throw CertificateException("Invalid self-signed WiiM certificate", error)
                }
                val fingerprint = sha256(certificate)
                // With no pin yet, any certificate passing the checks above is accepted and only
                // recorded.
                if (pinned != null && pinned != fingerprint) throw CertificateException("WiiM certificate changed")
                observedPin = fingerprint
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }
        connection.sslSocketFactory = tls.socketFactory
        // Any exception while reading the peer certificates yields false instead of propagating.
        connection.hostnameVerifier = HostnameVerifier { host, session ->
            host == address && runCatching {
                (session.peerCertificates.singleOrNull() as? X509Certificate)?.let(::sha256) == observedPin &&
                    observedPin != null
            }.getOrDefault(false)
        }
    }

    fun pinAfterIdentification() {
        // Throws IllegalStateException if no handshake has recorded a fingerprint yet.
        val fingerprint = checkNotNull(observedPin)
        synchronized(pins) {
            // Re-reads inside the lock, so a fingerprint saved meanwhile by another instance is
            // still compared.
            val saved = pins.getString(key, null)
            check(saved == null || saved == fingerprint) { "WiiM certificate changed" }
            // commit returns false on failure, which throws before pinned is updated.
            check(pins.edit().putString(key, fingerprint).commit()) { "Could not save WiiM TLS identity" }
            pinned = fingerprint
        }
    }

    /**
     * Lowercase hex, two characters per byte, so always 64 characters.
     */
    private fun sha256(certificate: X509Certificate) =
        MessageDigest.getInstance("SHA-256").digest(certificate.encoded).joinToString("") { "%02x".format(it) }
}
