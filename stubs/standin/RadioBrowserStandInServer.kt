// Stand-in for the Radio Browser directory (de1/at1/nl1.api.radio-browser.info): a small HTTP server on a loopback port
// answering /json/stations/bycountrycodeexact/{CC}?limit=&offset= (ordered by votes, most first) from the stations.json
// of one folder ([{"name", "countrycode", "votes", "file"}]), and /audio/{file} with that folder's audio, so every
// listed stream URL points at this machine. Run by hand: java -cp <classes> standin.RadioBrowserStandInServerKt <folder>
// [port]; then start the app with -Dbreakmonster.server.https://de1.api.radio-browser.info=http://127.0.0.1:<port> (likewise at1 and nl1).
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves station lists and audio from one folder over loopback HTTP, rereading stations.json on
 * each request and pointing every stream URL back at itself. Unlike the Radio Browser API, which
 * sorts by name unless asked otherwise, it ignores any order parameter and always sorts by votes,
 * and it reports every station with lastcheckok 1.
 */
class RadioBrowserStandInServer(private val folder: File, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        start()
    }
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val path = exchange.requestURI.path
        when {
            path.startsWith("/json/stations/bycountrycodeexact/") -> {
                val code = path.substringAfterLast('/')
                val stations = JSONArray(File(folder, "stations.json").readText())
                val matching = (0 until stations.length()).map { stations.getJSONObject(it) }
                    .filter { it.optString("countrycode").equals(code, ignoreCase = true) }
                    .sortedByDescending { it.optInt("votes") }
                val offset = query["offset"]?.toIntOrNull() ?: 0
                val limit = query["limit"]?.toIntOrNull() ?: matching.size
                val out = JSONArray()
                matching.drop(offset).take(limit).forEach { station ->
                    val url = "$baseUrl/audio/${station.getString("file")}"
                    out.put(JSONObject().put("stationuuid", "${station.getString("countrycode")}-${station.getString("file")}")
                        .put("name", station.getString("name")).put("url", url).put("url_resolved", url)
                        .put("countrycode", station.getString("countrycode")).put("votes", station.optInt("votes"))
                        .put("lastcheckok", 1))
                }
                reply(exchange, 200, out.toString().toByteArray(), "application/json")
            }
            path.startsWith("/audio/") -> {
                val file = File(folder, path.removePrefix("/audio/")).takeIf { it.isFile && it.parentFile == folder }
                if (file == null) reply(exchange, 404, ByteArray(0), "text/plain")
                else reply(exchange, 200, file.readBytes(), "audio/mpeg")
            }
            else -> reply(exchange, 404, ByteArray(0), "text/plain")
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    val server = RadioBrowserStandInServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 0)
    println("Radio Browser stand-in at ${server.baseUrl} serving ${args[0]}")
}
