// Stand-in for the network receivers the Wi-Fi output talks to over HTTP (a DLNA/UPnP renderer, with
// Sonos and Cambridge variants by manufacturer, a LinkPlay httpapi player, a BluOS player) and over
// the HEOS line protocol. It binds loopback, and when told to play it really pulls the stream URL
// it was given and counts the bytes, so a stream can be started, observed and stopped.
// By hand: java -cp <classes> com.talvavel.breakmonster.ReceiverStandIn [DLNA|SONOS|CAMBRIDGE|LINKPLAY|BLUOS|HEOS] [port]
package com.talvavel.breakmonster

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class ReceiverStandIn(val kind: String = "DLNA", port: Int = 0) : AutoCloseable {
    private val loopback = InetAddress.getLoopbackAddress()
    private val http: HttpServer? = if (kind == "HEOS") null else HttpServer.create(InetSocketAddress(loopback, port), 8)
    private val heos: ServerSocket? = if (kind == "HEOS") ServerSocket(port, 8, loopback) else null
    @Volatile var uri = ""; private set
    @Volatile var metadata = ""; private set
    @Volatile var volume = 30; private set
    @Volatile var muted = false; private set
    @Volatile private var pull: Thread? = null
    @Volatile private var stream: HttpURLConnection? = null
    @Volatile var playing = false; private set
    val bytesReceived = AtomicLong()
    val port: Int get() = http?.address?.port ?: heos!!.localPort
    val location: String get() = "http://127.0.0.1:$port/description.xml"

    init {
        http?.createContext("/") { exchange -> runCatching { answer(exchange) }.onFailure { reply(exchange, 500, it.toString()) } }
        http?.start()
        heos?.let { server -> thread(isDaemon = true) { while (!server.isClosed) runCatching { heosClient(server.accept()) } } }
    }

    /** Pulls the stream as a renderer would: an HTTP GET read until stopped. */
    private fun play(target: String) {
        stop()
        val url = target.replace(Regex("^x-rincon-mp3radio://"), "http://")
        playing = true
        pull = thread(isDaemon = true) {
            runCatching {
                val connection = URL(url).openConnection() as HttpURLConnection
                stream = connection
                connection.readTimeout = 5_000
                connection.inputStream.use { input ->
                    val buffer = ByteArray(8192)
                    while (playing) { val n = input.read(buffer); if (n < 0) break; bytesReceived.addAndGet(n.toLong()) }
                }
                connection.disconnect()
            }
            playing = false
        }
    }

    private fun stop() {
        playing = false
        stream?.disconnect()
        pull?.join(2_000)
        stream = null
        pull = null
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty()
        when {
            path == "/description.xml" -> reply(exchange, 200, description(), "text/xml")
            path.startsWith("/scpd/") -> reply(exchange, 200, "<scpd><actionList>" + (actions[path.removePrefix("/scpd/").removeSuffix(".xml")] ?: emptyList())
                .joinToString("") { "<action><name>$it</name></action>" } + "</actionList></scpd>", "text/xml")
            path.startsWith("/control/") -> soap(exchange, path.removePrefix("/control/"))
            path == "/httpapi.asp" -> linkPlay(exchange, URLDecoder.decode(query.substringAfter("command="), "UTF-8"))
            path == "/Play" -> { play(URLDecoder.decode(query.substringAfter("url="), "UTF-8")); uri = URLDecoder.decode(query.substringAfter("url="), "UTF-8"); reply(exchange, 200, bluOsStatus(), "text/xml") }
            path == "/Status" -> reply(exchange, 200, bluOsStatus(), "text/xml")
            path == "/Stop" -> { stop(); reply(exchange, 200, bluOsStatus(), "text/xml") }
            else -> reply(exchange, 404, "")
        }
    }

    private val actions = mapOf(
        "AVTransport" to listOf("SetAVTransportURI", "Play", "Stop", "Pause", "GetTransportInfo", "GetMediaInfo", "GetPositionInfo"),
        "RenderingControl" to listOf("GetVolume", "SetVolume", "GetMute", "SetMute"),
        "ConnectionManager" to listOf("GetProtocolInfo"),
    )

    private fun description(): String {
        val manufacturer = when (kind) { "SONOS" -> "Sonos, Inc."; "CAMBRIDGE" -> "Cambridge Audio"; else -> "Stand-in" }
        val services = listOf("AVTransport", "RenderingControl", "ConnectionManager").joinToString("") {
            "<service><serviceType>urn:schemas-upnp-org:service:$it:1</serviceType><serviceId>urn:upnp-org:serviceId:$it</serviceId>" +
                "<SCPDURL>/scpd/$it.xml</SCPDURL><controlURL>/control/$it</controlURL></service>"
        }
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>" +
            "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>$kind stand-in</friendlyName>" +
            "<manufacturer>$manufacturer</manufacturer><modelName>$kind renderer</modelName><UDN>uuid:$kind-$port</UDN>" +
            "<serviceList>$services</serviceList></device></root>"
    }

    /** The action comes from the SOAPACTION header; argument values are read by element name. */
    private fun soap(exchange: HttpExchange, service: String) {
        val action = exchange.requestHeaders.getFirst("SOAPACTION").orEmpty().trim('"').substringAfter('#')
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        fun arg(name: String) = Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(body)?.groupValues?.get(1).orEmpty()
        // Unlike a UPnP renderer, which answers a failed action with a SOAP fault carrying a
        // UPnPError code, this stub replies with a plain-text 500 for an unknown action, for Play
        // with no URI, or for a DesiredVolume that is not a number (its NumberFormatException
        // lands in the handler set in init). Pause drops the stream just like Stop, so
        // GetTransportInfo then reports STOPPED rather than the AVTransport state PAUSED_PLAYBACK.
        // InstanceID and Channel arguments are ignored.
        val out: Map<String, String> = when (action) {
            "SetAVTransportURI" -> { stop(); uri = arg("CurrentURI"); metadata = arg("CurrentURIMetaData"); emptyMap() }
            "Play" -> { if (uri.isEmpty()) return reply(exchange, 500, "no URI"); play(uri); emptyMap() }
            "Stop" -> { stop(); emptyMap() }
            "Pause" -> { stop(); emptyMap() }
            "GetTransportInfo" -> mapOf("CurrentTransportState" to if (playing) "PLAYING" else "STOPPED", "CurrentTransportStatus" to "OK")
            "GetMediaInfo" -> mapOf("CurrentURI" to uri)
            "GetPositionInfo" -> mapOf("TrackURI" to uri, "TrackMetaData" to "")
            "GetVolume" -> mapOf("CurrentVolume" to volume.toString())
            "SetVolume" -> { volume = arg("DesiredVolume").toInt(); emptyMap() }
            "GetMute" -> mapOf("CurrentMute" to if (muted) "1" else "0")
            "SetMute" -> { muted = arg("DesiredMute") == "1"; emptyMap() }
            "GetProtocolInfo" -> mapOf("Source" to "", "Sink" to "http-get:*:audio/L16;rate=44100;channels=2:*,http-get:*:audio/L16;rate=48000;channels=2:*,http-get:*:audio/wav:*,http-get:*:audio/aac:*")
            else -> return reply(exchange, 500, "unknown action $action")
        }
        val fields = out.entries.joinToString("") { "<${it.key}>${it.value.replace("&", "&amp;").replace("<", "&lt;")}</${it.key}>" }
        reply(exchange, 200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" +
            "<u:${action}Response xmlns:u=\"urn:schemas-upnp-org:service:$service:1\">$fields</u:${action}Response></s:Body></s:Envelope>", "text/xml")
    }

    private fun linkPlay(exchange: HttpExchange, command: String) = when {
        command.startsWith("setPlayerCmd:play:") -> { uri = command.removePrefix("setPlayerCmd:play:"); play(uri); reply(exchange, 200, "OK") }
        command == "setPlayerCmd:stop" -> { stop(); reply(exchange, 200, "OK") }
        command == "getPlayerStatus" -> reply(exchange, 200, "{\"status\":\"${if (playing) "play" else "stop"}\",\"uri\":\"$uri\"}")
        // LinkPlayAdapter.identify reads the product family (project) and a uuid: here from this stand-in's kind and port.
        command == "getStatusEx" -> reply(exchange, 200, "{\"DeviceName\":\"$kind stand-in\",\"project\":\"${kind.lowercase()}-stand-in\",\"uuid\":\"${kind.lowercase()}-$port\"}")
        else -> reply(exchange, 404, "unknown command")
    }

    private fun bluOsStatus() = "<status><state>${if (playing) "play" else "stop"}</state><streamUrl>${uri.replace("&", "&amp;")}</streamUrl><title1>Stand-in</title1></status>"

    /** HEOS: one "heos://command?args" line in, one JSON line out. */
    private fun heosClient(socket: java.net.Socket) = thread(isDaemon = true) {
        socket.use {
            val reader = it.getInputStream().bufferedReader()
            val out = it.getOutputStream()
            while (true) {
                val line = reader.readLine()?.removePrefix("heos://") ?: break
                val command = line.substringBefore('?')
                val args = line.substringAfter('?', "").split('&').filter { a -> '=' in a }.associate { a -> a.substringBefore('=') to a.substringAfter('=') }
                var payload = ""
                val message = when (command) {
                    "player/get_players" -> { payload = ",\"payload\":[{\"name\":\"HEOS stand-in\",\"pid\":1,\"model\":\"stand-in\",\"ip\":\"127.0.0.1\"}]"; "" }
                    "browse/play_stream" -> { uri = line.substringAfter("url="); play(uri); "pid=${args["pid"]}" }
                    "player/get_play_state" -> "pid=${args["pid"]}&state=${if (playing) "play" else "stop"}"
                    "player/get_now_playing_media" -> { payload = ",\"payload\":{\"song\":\"Stand-in\",\"artist\":\"\",\"url\":\"$uri\"}"; "pid=${args["pid"]}" }
                    "player/set_play_state" -> { if (args["state"] == "stop") stop(); "pid=${args["pid"]}&state=${args["state"]}" }
                    else -> null
                }
                val result = if (message == null) "fail" else "success"
                out.write("{\"heos\":{\"command\":\"$command\",\"result\":\"$result\",\"message\":\"${message.orEmpty()}\"}$payload}\r\n".toByteArray())
                out.flush()
            }
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String, type: String = "text/plain") {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    override fun close() {
        stop()
        http?.stop(0)
        heos?.close()
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val standIn = ReceiverStandIn(args.getOrElse(0) { "DLNA" }, args.getOrElse(1) { "0" }.toInt())
            println("${standIn.kind} stand-in on 127.0.0.1:${standIn.port}")
        }
    }
}
