package com.talvavel.breakmonster

import android.content.Context
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import org.json.JSONObject

internal class HeosAdapter(context: Context, override val device: WifiUpnp.Device) :
    WifiNetworkAdapter {
    override val protocol = "HEOS"
    private val lan = WifiLanNetwork.choose(context, device.address)
        ?: throw IllegalArgumentException("Required value was null.")
    /**
     * The id must carry a numeric pid after the prefix, as `discover` builds with "heos:$it";
     * "heos:-42" gives -42, and a non-numeric id throws at construction.
     */
    private val pid = device.id.removePrefix("heos:").toInt()

    companion object {
        fun discover(lan: WifiLanNetwork.Lan, address: InetAddress): List<WifiUpnp.Device> {
            val p = heos(lan, address, "player/get_players").getJSONArray("payload")
            val out = mutableListOf<WifiUpnp.Device>()
            // At most 64 players are read from the payload.
            for (index in 0 until minOf(p.length(), 64)) {
                val player = p.getJSONObject(index)
                // A player without an ip falls back to the address that was queried.
                val ip = player.optString("ip").ifBlank { address.hostAddress ?: "" }
                // Players whose address fails to resolve, lies outside `lan` or has a non-integer
                // pid are skipped, not reported as errors.
                val found = runCatching { localIpv4(ip) }.getOrNull()
                    ?.takeIf(lan::contains)
                    ?.let { local ->
                        player.optString("pid").toIntOrNull()?.let {
                            WifiUpnp.advertisedDevice(
                                "heos:$it", player.optString("name", "HEOS"),
                                local, 1255, WifiNetworkProtocol.HEOS,
                                player.optString("model")
                            )
                        }
                    }
                if (found != null) out += found
            }
            return out
        }

        private fun heos(
            lan: WifiLanNetwork.Lan,
            address: InetAddress,
            command: String
        ): JSONObject {
            // Commands go only to site-local addresses inside the chosen LAN; otherwise this
            // throws IllegalArgumentException.
            require(lan.contains(address) && address.isSiteLocalAddress)
            // Replies name the command without its query, so "player/get_play_state?pid=5" is
            // matched as "player/get_play_state".
            val expected = command.substringBefore('?')
            // The socket comes from the network's own factory, so traffic uses that network; 2200
            // ms bounds both connecting and each read.
            lan.network.socketFactory.createSocket().use { socket ->
                socket.connect(InetSocketAddress(address, 1255), 2200)
                socket.soTimeout = 2200
                val output = socket.getOutputStream()
                output.write("heos://$command\r\n".toByteArray())
                output.flush()
                val input = socket.getInputStream().buffered()

                fun readLine(): String {
                    val bytes = ByteArrayOutputStream()
                    // A reply line is capped at 128 KiB, and end of stream throws instead of
                    // returning a partial line; trim drops the trailing '\r'.
                    while (bytes.size() < 128 * 1024) {
                        val value = input.read()
                        if (value < 0) error("HEOS closed its command connection")
                        if (value == '\n'.code) break
                        bytes.write(value)
                    }
                    return bytes.toString("UTF-8").trim()
                }

                // Up to 8 lines are read: replies to other commands and interim "command under
                // process" notices are skipped, the first final reply must report success, and
                // otherwise the call fails.
                repeat(8) {
                    val response = JSONObject(readLine())
                    val head = response.getJSONObject("heos")
                    if (head.optString("command").trim() != expected) return@repeat
                    if (head.optString("message").startsWith("command under process", true)) return@repeat
                    check(head.optString("result") == "success") { "HEOS rejected $expected" }
                    return response
                }
                error("HEOS did not confirm $expected")
            }
        }
    }

    private fun call(command: String) = heos(lan, device.address, command)
    override fun start(url: String, mime: String, title: String) {
        // The URL is embedded in the command line, so a line break would end the command early and
        // a query's '&' or '=' would mix with the command's own parameters.
        require(
            URL(url).query == null &&
                    url.none { it == '\r' || it == '\n' }
        )
        call("browse/play_stream?pid=$pid&url=$url")
    }

    override fun status(): NetworkPlayback {
        val message = call("player/get_play_state?pid=$pid")
            .getJSONObject("heos").optString("message")
        // A message such as "pid=5&state=play" counts as playing; any other state, or no state
        // field, does not.
        val active = message.split('&')
            .firstOrNull { it.startsWith("state=") }
            ?.substringAfter('=') == "play"
        if (!active) return NetworkPlayback(false)

        // If the now-playing query fails, playback is still reported active, with no title or
        // stream.
        val media = runCatching {
            call("player/get_now_playing_media?pid=$pid").optJSONObject("payload")
        }.getOrNull()
        // Artist and song are joined with an en dash for `WifiLiveRds.title`; a blank result falls
        // back to the song alone.
        val title = media?.let { field ->
            val raw = field.optString("artist") + " – " + field.optString("song")
            WifiLiveRds.title(raw).ifBlank { field.optString("song") }
        }
        // Only an actual network URL in `url` or `mid` identifies a stream.
        val stream = listOf("url", "mid").asSequence()
            .mapNotNull { media?.optString(it) }
            .firstOrNull { it.startsWith("http://") || it.startsWith("https://") }
        return NetworkPlayback(true, stream, title)
    }

    override fun stop() {
        call("player/set_play_state?pid=$pid&state=stop")
    }
}
