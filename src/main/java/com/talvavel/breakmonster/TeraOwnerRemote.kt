/*
 * Sends owner commands (pairing, mute status and mute/unmute) over HTTPS to a receiver device on
 * the local network and turns its short text replies into results or exceptions. Every command
 * goes through request, which checks the device and its address, builds the command URL beside the
 * device's pairing URL, applies TeraReceiverPairing.secure and returns the status code with at
 * most 128 trimmed characters of reply. control pairs first when given a 4-digit PIN and otherwise
 * reuses the saved token. externalPlayersMuted needs a token saved earlier.
 */
package com.talvavel.breakmonster

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

/** Client for paired owner commands on the Windows Receiver. */
object TeraOwnerRemote {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("tera_owner_remote_v1", Context.MODE_PRIVATE)
    /**
     * The address is written only by control, after a mute or unmute reply matched what was asked.
     */
    private fun rememberIp(ctx: Context, ip: String) = prefs(ctx).edit().putString("last_ip", ip).apply()

    fun savedToken(ctx: Context, d: WifiUpnp.Device): String =
        TeraReceiverPairing.token(ctx, d.id, d.fingerprint)

    private fun request(
        d: WifiUpnp.Device,
        endpoint: String,
        method: String,
        token: String,
        body: String? = null,
    ): Pair<Int, String> {
        // Both checks run before any network I/O, so devices without a pairing URL never get a
        // connection.
        if (!d.isTeraReceiver || d.pairingUrl.isBlank()) throw IllegalArgumentException("Upgrade Windows Receiver to v1.7")
        val ip = d.address
        if (!ip.isSiteLocalAddress && !ip.isLinkLocalAddress)
            throw IllegalArgumentException("Owner command works only on local Wi-Fi")
        // The last path segment of the pairing URL is replaced, so a URL ending in ".../pair"
        // becomes ".../owner/status" for the status command.
        val url = URL("${d.pairingUrl.substringBeforeLast('/')}/owner/$endpoint")
        // The URL host must be exactly the discovered address in text form, and only https is
        // accepted.
        if (url.protocol != "https" || ip.hostAddress != url.host)
            throw IllegalArgumentException("Invalid Receiver address")
        val connection = (d.av.network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
        try {
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            // With redirects off, a 3xx reply comes back as its own code and falls into the
            // callers' generic HTTP-code message.
            connection.instanceFollowRedirects = false
            TeraReceiverPairing.secure(connection, d.fingerprint, token)
            connection.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "text/plain")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.US_ASCII)) }
            }
            val code = connection.responseCode
            // Success replies are read from the input stream and others from the error stream. A
            // missing error stream becomes "" through orEmpty.
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.bufferedReader().readText().take(128).trim() }.orEmpty()
            return code to text
        } finally {
            connection.disconnect()
        }
    }

    private fun pair(ctx: Context, d: WifiUpnp.Device, pin: String): String {
        if (!pin.matches(Regex("[0-9]{4}"))) throw IllegalArgumentException("Enter the 4-digit Receiver PIN")
        // The saved token, which may be blank on first use, is sent along with the PIN as the
        // request body.
        val (code, token) = request(d, "pair", "POST", savedToken(ctx, d), pin)
        if (code != 200) error(when(code) {
            401 -> "Wrong Receiver PIN"
            429 -> "Too many attempts — wait 1 minute"
            else -> "Receiver pairing HTTP $code"
        })
        // Only exactly 64 lowercase hex characters are stored as the new token.
        if (!token.matches(Regex("[0-9a-f]{64}"))) throw IllegalArgumentException("Invalid Receiver token")
        TeraReceiverPairing.rememberToken(ctx, d, token); return token
    }

    fun externalPlayersMuted(ctx: Context, d: WifiUpnp.Device): Boolean {
        val token = savedToken(ctx, d)
        if (token.isBlank()) error("Receiver PIN required — reconnect once to pair")
        val (code, text) = request(d, "status", "GET", token)
        if (code != 200) error(when (code) {
            401 -> "Receiver PIN changed — reconnect with the new PIN"
            else -> "Windows external players status HTTP $code"
        })
        if (text != "MUTED" && text != "UNMUTED") error("Invalid Windows audio status")
        return text == "MUTED"
    }

    /** Returns the actual post-command Windows state. */
    fun control(ctx: Context, d: WifiUpnp.Device, pin: String, mute: Boolean): String {
        // Any pin that is not exactly four digits is ignored, and the saved token is used instead.
        val token = if (pin.matches(Regex("[0-9]{4}"))) pair(ctx, d, pin) else savedToken(ctx, d)
        if (token.isBlank()) error("Enter the 4-digit Receiver PIN — first time only")
        val (code, body) = request(d, "mute", "POST", token, if (mute) "MUTE" else "UNMUTE")
        if (code != 200) error(if (code == 401) "Receiver PIN changed. Enter the new 4-digit PIN." else "Windows mute HTTP $code")
        val expected = if (mute) "MUTED" else "UNMUTED"
        // The reply must name the state that was asked for, so a 200 reply that says "MUTED" to an
        // unmute request still fails.
        if (body != expected) throw IllegalArgumentException("Unexpected Windows response")
        rememberIp(ctx, d.address.hostAddress); return body
    }
}
