/*
 * Finds network audio renderers on the local LAN with UPnP multicast search and HTTP, and controls
 * them with SOAP. scan holds a Wi-Fi multicast lock, runs search on each available LAN, passes
 * every reported description URL to describe, and merges in players returned by HeosAdapter.
 * describe reads the device description and each listed service's SCPD, building Device and
 * Service values; soap posts envelopes to a Service's control URL, and start uses it to set the
 * transport URI and then play. Every HTTP request goes through fetch, which refuses non-private
 * hosts, redirects, non-2xx replies and bodies over 512 KiB. Receivers that publish a valid
 * fingerprint get their service calls moved to an HTTPS port and secured through
 * TeraReceiverPairing with a stored token.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.net.Network
import android.net.wifi.WifiManager
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Locale
import org.w3c.dom.Document
import org.w3c.dom.Element

object WifiUpnp {
    /**
     * A callable service: its type URN, control URL, the action names read from its SCPD, and the
     * Network, fingerprint and token that fetch needs to reach it.
     */
    data class Service(
        val type: String,
        val control: String,
        val actions: Set<String>,
        val network: Network? = null,
        val fingerprint: String = "",
        val token: String = "",
    ) {
        /**
         * Prints only type, control and actions, leaving network, fingerprint and token out of the
         * printed form.
         */
        override fun toString(): String = "Service($type, $control, $actions)"
    }
    data class Device(
        val id: String,
        val name: String,
        val location: String,
        val av: Service,
        val rendering: Service?,
        val sink: String,
        val model: String = "",
        val fingerprint: String = "",
        val pairingUrl: String = "",
        val modelNumber: String = "",
        val manufacturer: String = "",
        val topology: Service? = null,
        val advertisedProtocol: WifiNetworkProtocol? = null,
        val mdnsName: String = "",
    ) {
        /**
         * describe only sets fingerprint after the raw value passes its identity pattern, so a
         * non-blank value marks a device reached through the secured path.
         */
        val isTeraReceiver: Boolean get() = fingerprint.isNotBlank()
        val isNp30: Boolean get() = Regex("").containsMatchIn("$name $model")
        /**
         * Re-resolves the host of location on every read, which can mean a name lookup each time.
         */
        val address: InetAddress get() = InetAddress.getByName(URL(location).host)

        val cambridgeModel: WifiCambridgePresets.Model? get() =
            WifiCambridgePresets.modelOf(model, modelNumber, name, manufacturer)

        /**
         * An explicit advertisedProtocol wins; otherwise the app's receivers, known preset models
         * and isNp30 devices get none, and manufacturer or model text picks SONOS or LINKPLAY.
         */
        val vendorProtocol: WifiNetworkProtocol? get() = advertisedProtocol ?: when {
            isTeraReceiver || cambridgeModel != null || isNp30 -> null
            manufacturer.contains("sonos", ignoreCase = true) -> WifiNetworkProtocol.SONOS
            listOf("", "linkplay", "arylic").any {
                "$manufacturer $model".contains(it, ignoreCase = true)
            } -> WifiNetworkProtocol.LINKPLAY
            else -> null
        }
        /**
         * sink is the comma-separated Sink list from GetProtocolInfo; an entry counts only if it
         * splits into exactly four fields with "http-get" first and its third field, cut at ';',
         * equals mime or is "*".
         */
        fun supports(mime: String): Boolean = sink.split(',').any {
            val p = it.split(*charArrayOf(), limit = 4)
            p.size == 4 && p[0].equals("http-get", true) &&
                (p[2].substringBefore(';').equals(mime, true) || p[2] == "*")
        }

        /**
         * Like supports, but the parameters after the MIME in the third field are also read as
         * key/value pairs; a missing rate or channels parameter accepts, while a present one must
         * equal the requested rate or "2". Example: asking for 48000 rejects an entry carrying
         * rate=44100 but accepts one with no rate.
         */
        fun supportsPcm(mime: String, rate: Int): Boolean = sink.split(',').any { info ->
            val p = info.split(*charArrayOf(), limit = 4)
            if (p.size != 4 || !p[0].equals("http-get", true)) return@any false
            val fields = p[2].split(*charArrayOf()).map { it.trim() }
            // Parameters without a separator are dropped, and if a key repeats toMap keeps the
            // last value.
            val attrs = fields.drop(1).mapNotNull { field ->
                val pair = field.split(*charArrayOf(), limit = 2)
                pair.takeIf { it.size == 2 }?.let {
                    it[0].lowercase(Locale.ROOT) to it[1].trim(*charArrayOf())
                }
            }.toMap()
            (fields[0].equals(mime, true) || fields[0] == "*") &&
                (attrs["rate"] == null || attrs["rate"] == rate.toString()) &&
                (attrs["channels"] == null || attrs["channels"] == "2")
        }
    }
    /**
     * networks lists the LAN labels searched, responses counts distinct description URLs collected
     * rather than devices, and scan caps errors at six.
     */
    data class ScanResult(
        val devices: List<Device>,
        val networks: List<String>,
        val responses: Int,
        val errors: List<String>,
    )

    /**
     * Case-insensitive and anchored at the start after optional whitespace; accepts three
     * spellings of the second word, which must end at a word boundary.
     */
    fun isTeraReceiverName(name: String): Boolean =
        """(?i)^\s*teraphon\s+(?:receiver|reciever|recevier)\b""".toRegex().containsMatchIn(name)

    /**
     * Builds a Device for a player found by another discovery path: location is just the host and
     * port, sink is empty, and av has no actions, so any soap call on it fails its
     * advertised-action check.
     */
    fun advertisedDevice(
        id: String,
        name: String,
        address: InetAddress,
        port: Int,
        protocol: WifiNetworkProtocol,
        model: String = "",
    ): Device = Device(
        id,
        name,
        "http://${address.hostAddress}:$port/",
        Service("", "", emptySet()),
        null,
        "",
        model,
        advertisedProtocol = protocol,
    )

    private fun xml(text: String): Document = WifiUpnpXml.parse(text)

    /**
     * Searches the whole subtree in any namespace, not just direct children, and takes the first
     * match; a missing element gives "".
     */
    private fun Element.value(name: String): String =
        getElementsByTagNameNS("*", name).item(0)?.textContent?.trim().orEmpty()

    fun escape(text: String): String =
        text.replace("&", "").replace("<", "").replace(">", "")
            .replace("\"", "&quot;").replace("'", "&apos;")

    /**
     * Sends a GET, or a SOAP POST when body is given, and returns the reply decoded as UTF-8.
     */
    private fun fetch(
        url: String,
        body: String? = null,
        action: String? = null,
        network: Network? = null,
        fingerprint: String = "",
        token: String = "",
    ): String {
        val parsed = URL(url)
        require(parsed.protocol == "http" || parsed.protocol == "https")
        val address = InetAddress.getByName(parsed.host)
        /**
         * The host is resolved and checked before connecting, so a request can only go to a
         * site-local, link-local or loopback address.
         */
        require(address.isSiteLocalAddress || address.isLinkLocalAddress || address.isLoopbackAddress) { "Receiver must be on a private LAN" }
        /**
         * Opening through the given Network sends the request out on that LAN interface instead of
         * the default route.
         */
        val connection = (network?.openConnection(parsed) ?: parsed.openConnection()) as HttpURLConnection
        connection.connectTimeout = 3_000; connection.readTimeout = 3_000
        /**
         * With redirects off, a reply cannot move the request to a host that skipped the address
         * check above.
         */
        connection.instanceFollowRedirects = false
        try {
            // Security setup happens before any request property or body write, while the
            // connection is still unconnected.
            if (fingerprint.isNotBlank()) TeraReceiverPairing.secure(connection, fingerprint, token)
            if (body != null) {
                connection.requestMethod = "POST"; connection.doOutput = true
                connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
                connection.setRequestProperty("SOAPACTION", "\"$action\"")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // Only secured receivers map status 423 to a busy message; for others it falls through
            // to the generic status error.
            if (fingerprint.isNotBlank() && connection.responseCode == 423)
                error("RECEIVER BUSY — another TERAPHON is connected")
            if (connection.responseCode !in 200..299)
                // The message names the SOAP action after '#', or is empty for a plain GET.
                error("Receiver HTTP ${connection.responseCode}: ${action?.substringAfter('#').orEmpty()}")
            return connection.inputStream.use {
                val out = ByteArrayOutputStream()
                val buf = ByteArray(4096)
                while (true) {
                    val n = it.read(buf); if (n < 0) break
                    // The size is checked before writing, so the buffer never holds more than
                    // 524,288 bytes.
                    if (out.size() + n > 524_288) error("Receiver XML too large")
                    out.write(buf, 0, n)
                }
                out.toString("UTF-8")
            }
        } finally { connection.disconnect() }
    }

    /**
     * Argument values are escaped and sent as child elements in the order given; the reply's first
     * element named after the action plus "Response" is flattened into a map of its element
     * children by local name. Text nodes are skipped, and a reply without that element gives an
     * empty map, e.g. GetProtocolInfo normally yields Source and Sink entries.
     */
    fun soap(service: Service, action: String, vararg args: Pair<String, String>): Map<String, String> {
        require(action in service.actions) { "$action is not advertised by this receiver" }
        val fields = args.joinToString("") { "<${it.first}>${escape(it.second)}</${it.first}>" }
        val envelope = """<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:$action""" + "" + """${service.type}">$fields""" + "" + """$action></s:Body></s:Envelope>"""
        val dom = xml(fetch(service.control, envelope, "${service.type}#$action", service.network, service.fingerprint, service.token)).getElementsByTagNameNS("*", "${action}Response")
        val body = dom.item(0)?.childNodes; val map = mutableMapOf<String, String>()
        if (body != null) repeat(body.length) { body.item(it).takeIf { n -> n is Element }?.let { n -> map[n.localName ?: n.nodeName] = n.textContent } }
        return map
    }

    fun describe(context: Context, location: String): Device {
        val host = InetAddress.getByName(URL(location).host)
        // Picks the LAN whose subnet holds the host so the description and every SCPD are fetched
        // over that interface.
        val lan = WifiLanNetwork.choose(context, host) ?: throw IllegalArgumentException("Receiver is outside the local LAN")
        val root = xml(fetch(location, network = lan.network)).documentElement
        // A blank base element falls back to the description URL itself for resolving relative
        // service paths.
        val base = root.value("").ifBlank { location }
        val id = root.value("")
        val rawFp = root.value("teraFingerprint")
        val modelName = root.value("modelName")
        val friendlyName = root.value("friendlyName")
        // A device named like the app's receiver but publishing no fingerprint is refused instead
        // of being treated as a plain renderer.
        if ((isTeraReceiverName(modelName) || isTeraReceiverName(friendlyName)) && rawFp.isBlank())
            throw IllegalArgumentException("TERAPHON Receiver requires secure pairing; update Windows receiver")
        val fp = rawFp.takeIf { it.matches(Regex("")) }.orEmpty()
        // A fingerprint that is present but fails the pattern is an error, not silently dropped.
        if (rawFp.isNotBlank() && fp.isBlank()) throw IllegalArgumentException("Invalid receiver identity")
        val tlsPort = root.value("teraTlsPort").toIntOrNull()
        val tlsBase = if (fp.isBlank()) "" else {
            // The secure path needs a port in 1..65535 and a non-blank id; tlsBase keeps the host
            // from the description URL.
            require(tlsPort != null && tlsPort in 1..65535 && id.isNotBlank()) { "Invalid secure receiver" }
            "https://${URL(location).host}:$tlsPort"
        }
        val token = if (fp.isBlank()) "" else TeraReceiverPairing.token(context, id, fp)
        val services = mutableListOf<Service>()
        val serviceNodes = root.getElementsByTagNameNS("*", "service")
        for (index in 0 until serviceNodes.length) {
            val e = serviceNodes.item(index) as Element; val type = e.value("serviceType")
            // Only these service types are read; the topology service counts only when the
            // manufacturer text matches.
            val listed = type.contains(":AVTransport:") || type.contains(":RenderingControl:") || type.contains(":ConnectionManager:") ||
                (type.contains(":ZoneGroupTopology:") && root.value("manufacturer").contains("sonos", true))
            if (!listed) continue
            // A failure reading any service other than AVTransport is swallowed and that service
            // is just left out.
            try {
                val scpd = xml(fetch(resolveSameHost(base, location, e.value("")), network = lan.network)).documentElement
                val actions = scpd.getElementsByTagNameNS("*", "action").let { list -> (0 until list.length).map { (list.item(it) as Element).value("name") }.toSet() }
                val url = resolveSameHost(base, location, e.value("controlURL"))
                // For secured receivers every service except ConnectionManager is sent to tlsBase
                // with the same path and query, carrying the fingerprint and token;
                // ConnectionManager stays on plain HTTP.
                val tera = fp.isNotBlank() && !type.contains(":ConnectionManager:")
                services += Service(type, if (tera) "$tlsBase${URL(url).file}" else url, actions,
                    lan.network, if (tera) fp else "", if (tera) token else "")
            } catch (ex: Exception) {
                if (type.contains(":AVTransport:")) throw IllegalStateException("AVTransport: ${ex.message}", ex)
            }
        }
        // Throws NoSuchElementException if no AVTransport was read, which cannot happen silently
        // because its failure already rethrows above.
        val av = services.first { it.type.contains(":AVTransport:") }
        require(av.actions.containsAll(setOf("SetAVTransportURI", "Play", "Stop"))) { "No usable AVTransport" }
        // Any GetProtocolInfo failure, or a missing Sink field, leaves sink empty, so supports and
        // supportsPcm then return false.
        val sink = services.firstOrNull { it.type.contains(":ConnectionManager:") }
            ?.let { runCatching { soap(it, "GetProtocolInfo")["Sink"] }.getOrNull().orEmpty() }.orEmpty()
        // The name falls back to the host, and pairingUrl is set only for secured receivers.
        return Device(id, friendlyName.ifBlank { URL(location).host }, location, av,
            services.firstOrNull { it.type.contains(":RenderingControl:") }, sink,
            root.value("modelName"), fp, if (tlsBase.isBlank()) "" else "$tlsBase/pair",
            root.value("modelNumber"), root.value("manufacturer"),
            services.firstOrNull { it.type.contains(":ZoneGroupTopology:") })
    }

    private fun resolveSameHost(base: String, location: String, path: String): String {
        val resolved = URL(URL(base), path)
        require(InetAddress.getByName(resolved.host) == InetAddress.getByName(URL(location).host)) { "Cross-host receiver URL" }
        return resolved.toString()
    }

    /** Cambridge preset service is valid only when direct SOAP advertises every action required by WifiCambridgePresets. */
    fun cambridgePresetService(context: Context, device: Device): Service? {
        // Checks run cheapest first and most return null; failures inside fetch or sameDeviceUrl
        // still throw.
        if (device.cambridgeModel == null || device.isTeraReceiver) return null
        val base = URL(device.location); val address = device.address
        val network = WifiLanNetwork.choose(context, address)?.network ?: return null
        // Only plain http without user info to a site-local IPv4 address is accepted.
        if (base.protocol != "http" || base.userInfo != null || address !is Inet4Address || !address.isSiteLocalAddress) return null
        val root = xml(fetch(device.location, network = network)).documentElement
        // The freshly fetched description must report the same id as the known device, else no
        // service is returned.
        if (root.value("") != device.id) return null
        val baseUrl = URL(base, root.value(""))
        val service = root.getElementsByTagNameNS("*", "service").let { list ->
            (0 until list.length).map { list.item(it) as Element }.singleOrNull {
                it.value("serviceId").equals("", ignoreCase = true)
            }
        } ?: return null
        val type = service.value("serviceType")
        if (!Regex("", RegexOption.IGNORE_CASE).matches(type)) return null
        val scpd = sameDeviceUrl(baseUrl, base, address, service.value("")).toExternalForm()
        val scpdXml = xml(fetch(scpd, network = network)).documentElement
        val actions = scpdXml.getElementsByTagNameNS("*", "action").let { list ->
            (0 until list.length).map { (list.item(it) as Element).value("name") }.toSet()
        }
        // Without every action that WifiCambridgePresets needs, no service is returned, even if
        // some are present.
        if (!actions.containsAll(WifiCambridgePresets.actions)) return null
        return Service(type, sameDeviceUrl(baseUrl, base, address, service.value("controlURL")).toExternalForm(), actions, network)
    }

    /**
     * Stricter than resolveSameHost: http only, no user info or fragment, and the host text must
     * equal the device's host as well as resolve to its address.
     */
    private fun sameDeviceUrl(base: URL, device: URL, address: InetAddress, path: String): URL {
        require(path.isNotBlank())
        val url = URL(base, path)
        require(url.protocol == "http" && url.userInfo == null && url.ref == null &&
            url.host == device.host && InetAddress.getByName(url.host) == address)
        return url
    }

    /**
     * Sends one search datagram per target to port 1900, either to target or to a fixed
     * destination, then collects description URLs from replies for six seconds.
     */
    private fun search(
        lan: WifiLanNetwork.Lan,
        target: InetAddress? = null,
        heos: MutableSet<Pair<WifiLanNetwork.Lan, InetAddress>>? = null,
    ): Set<String> {
        val found = mutableSetOf<String>()
        val tera = mutableSetOf<String>()
        MulticastSocket(null).use { socket ->
            socket.reuseAddress = true
            // Binding to the LAN's Network and address keeps requests and replies on that
            // interface.
            lan.network.bindSocket(socket)
            socket.bind(InetSocketAddress(lan.address, 0))
            socket.networkInterface = NetworkInterface.getByInetAddress(lan.address)
            socket.timeToLive = 2
            // A 400 ms receive timeout lets the loop check the clock and the retry time between
            // datagrams.
            socket.soTimeout = 400
            val searches = listOf(
                "urn:schemas-upnp-org:device:MediaRenderer:1",
                "urn:schemas-upnp-org:service:AVTransport:1",
                "",
                "urn:schemas-denon-com:device:ACT-Denon:1",
            )
            fun send() = searches.forEach {
                val data = ("" + it + "\r\n\r\n").toByteArray(Charsets.US_ASCII)
                socket.send(DatagramPacket(data, data.size, target ?: InetAddress.getByName(""), 1900))
            }
            send()
            val started = System.nanoTime()
            var retried = false
            while (System.nanoTime() - started < 6_000_000_000L) {
                // The searches are sent once more after two seconds, and only once.
                if (!retried && System.nanoTime() - started > 2_000_000_000L) { send(); retried = true }
                val buf = ByteArray(8_192); val p = DatagramPacket(buf, buf.size)
                try { socket.receive(p) } catch (_: SocketTimeoutException) { continue }
                // In a directed search, replies from other hosts are ignored.
                if (target != null && p.address != target) continue
                val headers = String(p.data, 0, p.length, Charsets.US_ASCII).lineSequence().mapNotNull {
                    val i = it.indexOf(':'); if (i < 0) null else it.substring(0, i).trim().lowercase() to it.substring(i + 1).trim()
                }.toMap()
                // Records up to eight site-local senders inside this LAN whose reply header
                // matches the ACT-Denon target, for HeosAdapter later.
                if (heos != null && heos.size < 8 && lan.contains(p.address) && p.address.isSiteLocalAddress &&
                    headers[""].orEmpty().equals("urn:schemas-denon-com:device:ACT-Denon:1", true)
                ) heos.add(lan to p.address)
                val location = headers["location"] ?: continue
                runCatching {
                    val u = URL(location)
                    // A reply is used only if its location host resolves to the sender's address;
                    // bad URLs are dropped by runCatching.
                    if (InetAddress.getByName(u.host) == p.address) {
                        // Replies with the receiver's server signature and its fixed port and path
                        // are rebuilt on the sender's address; other locations are capped at 24.
                        if ((headers["server"].orEmpty().contains("TERAPHON/", true) && u.protocol == "http" && u.port == 49152 && u.file == "/description.xml")) {
                            tera += "http://${p.address.hostAddress}:49152/description.xml"
                        } else if (found.size < 24) found += location
                    }
                }
            }
        }
        // The receiver locations come first, and the set keeps that order, so describe tries them
        // before other renderers.
        return tera + found
    }

    fun scan(context: Context): ScanResult {
        val lans = WifiLanNetwork.available(context)
        if (lans.isEmpty()) return ScanResult(emptyList(), emptyList(), 0, listOf("No local Wi-Fi/Ethernet IPv4 connection. Connect in Android network settings first."))
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The lock is not reference counted, so the single release in finally frees it whatever
        // happened.
        val lock = wifi.createMulticastLock("teraphon-discovery").apply { setReferenceCounted(false); acquire() }
        return try {
            val errors = mutableListOf<String>()
            val locations = linkedSetOf<String>()
            val heosHosts = linkedSetOf<Pair<WifiLanNetwork.Lan, InetAddress>>()
            // A failing LAN only adds an error; the remaining LANs are still searched.
            lans.forEach { lan ->
                try {
                    locations += search(lan, heos = heosHosts)
                } catch (e: Exception) {
                    errors += "${lan.label}: ${e.message ?: e.javaClass.simpleName}"
                }
            }
            // Each location is described in discovery order; failures add one error per host, and
            // devices are deduplicated by id, or by location when the id is blank.
            val devices = locations.mapNotNull { location ->
                try {
                    describe(context, location)
                } catch (e: Exception) {
                    errors += "${URL(location).host}: ${e.message ?: e.javaClass.simpleName}"
                    null
                }
            }.distinctBy { it.id.ifBlank { it.location } }
            val heos = buildList {
                val hosts = linkedSetOf<InetAddress>()
                // Each host is queried at most once, and hosts already returned by an earlier
                // discover call are skipped; each player takes its sink from the one described
                // device at its address, if there is exactly one.
                heosHosts.forEach { (lan, host) ->
                    if (host !in hosts) {
                        runCatching { HeosAdapter.discover(lan, host) }.onSuccess {
                            addAll(it.map { p -> p.copy(sink = devices.singleOrNull { d -> d.address == p.address }?.sink.orEmpty()) })
                            hosts += it.map(Device::address)
                        }.onFailure { errors += "HEOS $host: ${it.message}" }
                    }
                }
            }
            // Described devices at an address covered by a HeosAdapter player are dropped unless
            // isTeraReceiver, and the second dedupe keeps described devices ahead of those
            // players.
            val safeDevices = (devices.filter { d -> d.isTeraReceiver || d.address !in heos.map(Device::address).toSet() } + heos)
                .distinctBy { it.id.ifBlank { it.location } }
            ScanResult(safeDevices, lans.map { it.label }, locations.size, errors.take(6))
        } finally { lock.release() }
    }

    fun discover(context: Context): List<Device> = scan(context).devices

    fun probe(context: Context, input: String): Device {
        val value = input.trim()
        return when {
            // A URL is described directly; otherwise the input must be a dotted IPv4 address with
            // each part in 0..255.
            value.startsWith("http://") || value.startsWith("https://") -> describe(context, value)
            Regex("").matches(value) &&
                value.split(*charArrayOf()).all { it.toInt() in 0..255 } -> {
                val host = InetAddress.getByName(value)
                require(host.isSiteLocalAddress || host.isLinkLocalAddress) { "Use a private LAN IP" }
                val lan = WifiLanNetwork.choose(context, host)
                    ?: error("Receiver IP is outside the tablet's local Wi-Fi/Ethernet subnet")
                // Search replies from that host are tried first, then four fixed description
                // paths, and the first one that describe accepts is returned.
                val discovered = runCatching { search(lan, host) }.getOrDefault(emptySet())
                val candidates = discovered + listOf(
                    "http://$value:49152/description.xml",
                    "http://$value:49152/upnp/desc.xml",
                    "http://$value/description.xml",
                    "http://$value:5000/rootDesc.xml",
                )
                val errors = mutableListOf<String>()
                for (location in candidates) {
                    try {
                        return describe(context, location)
                    } catch (e: Exception) {
                        errors += e.message.orEmpty()
                    }
                }
                // Only the first collected error is reported, even if several candidates failed.
                error("No usable DLNA renderer at $value. ${errors.firstOrNull().orEmpty()}")
            }
            else -> throw IllegalArgumentException("Enter receiver IP, for example 192.168.1.50, or its description URL")
        }
    }

    /** Connects directly to the receiver's fixed description URL; does not run generic DLNA renderer discovery. */
    fun probeTeraReceiver(context: Context, input: String): Device {
        // Uses the same IPv4 checks as probe, but also needs a LAN for the host and skips search
        // entirely.
        require(Regex("").matches(input) &&
            input.split(*charArrayOf()).all { it.toInt() in 0..255 }) { "Enter the receiver IPv4 address" }
        val host = InetAddress.getByName(input)
        require(host.isSiteLocalAddress || host.isLinkLocalAddress) { "Use a private LAN IP" }
        require(WifiLanNetwork.choose(context, host) != null) { "Both devices must be on the same local network" }
        // Any renderer found there without a valid fingerprint is rejected rather than returned.
        return describe(context, "http://$input:49152/description.xml")
            .takeIf(Device::isTeraReceiver)
            ?: throw IllegalArgumentException("Not a secure TERAPHON Receiver")
    }

    fun start(
        device: Device,
        url: String,
        mime: String,
        title: String = "TERAPHON LIVE MASTER",
        beforePlay: () -> Unit = {},
    ) {
        // URLs with one prefix get a fixed protocolInfo; any other URL gets http-get:*:mime:*.
        val protocol = when {
            url.startsWith("") -> ""
            else -> "http-get:*:$mime:*"
        }
        // Title, protocol and URL are escaped before going into the DIDL-Lite metadata, which soap
        // escapes again as an argument value.
        val metadata = """<DIDL-Lite xmlns="urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:upnp="urn:schemas-upnp-org:metadata-1-0/upnp/"><item id="master" parentID="0" restricted="1"><dc:title>${escape(title)}</dc:title><upnp:class>object.item.audioItem.audioBroadcast</upnp:class><res protocolInfo="${escape(protocol)}">${escape(url)}</res></item></DIDL-Lite>"""
        soap(device.av, "SetAVTransportURI", "InstanceID" to "0", "CurrentURI" to url, "CurrentURIMetaData" to metadata)
        // beforePlay runs only after SetAVTransportURI succeeds, and an exception from it stops
        // Play from being sent.
        beforePlay()
        soap(device.av, "Play", "InstanceID" to "0", "Speed" to "1")
    }
}
