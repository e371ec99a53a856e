// Stand-in for the HOME playlist backend (https://playlist.backend.example): a small HTTP server on a loopback port that
// answers POST /api/home/start and POST /api/playlist/page with one playlist made of the audio files of a folder, in
// pages of pageSize tracks. Track ids are the YouTube stand-in's ids of those files (idOf), so every HOME song plays
// through it. Run by hand: java -cp <classes> standin.HomeBackendStandInServerKt <folder> [port]; then start the app with
// -Dbreakmonster.server.https://playlist.backend.example=http://127.0.0.1:<port> (and the YouTube stand-in over the same folder).
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class HomeBackendStandInServer(
    private val folder: File,
    private val idOf: (File) -> String,
    private val pageSize: Int = 50,
    port: Int = 0,
) : AutoCloseable {
    private val audioSuffixes = setOf("m4a", "webm", "mp3", "opus", "ogg", "flac", "wav")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        start()
    }
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    private fun files() = folder.listFiles().orEmpty().filter { it.isFile && it.extension.lowercase() in audioSuffixes }.sortedBy { it.name }

    private fun playlistId() = "PL" + folder.name.filter { it.isLetterOrDigit() }.padEnd(10, '0').take(40)

    /** One page from [offset]: its tracks, how many it covers and the token of the next page (null at the end). */
    private fun page(offset: Int): JSONObject {
        val all = files()
        val slice = all.drop(offset).take(pageSize)
        val tracks = JSONArray()
        slice.forEach { tracks.put(JSONObject().put("id", idOf(it)).put("title", it.nameWithoutExtension)) }
        val next = offset + slice.size
        return JSONObject().put("tracks", tracks).put("processed", slice.size)
            .put("nextPageToken", if (next < all.size) "p$next" else JSONObject.NULL)
    }

    private fun handle(exchange: HttpExchange) {
        val body = runCatching { JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
        when {
            exchange.requestMethod != "POST" || body == null -> reply(exchange, 400, JSONObject().put("error", "POST JSON only"))
            exchange.requestURI.path == "/api/home/start" -> reply(exchange, 200, page(0).put("version", 1)
                .put("playlist", JSONObject().put("id", playlistId()).put("count", files().size).put("title", folder.name))
                .put("profile", JSONObject().put("country", "WORLDWIDE").put("locale", body.optString("locale"))))
            exchange.requestURI.path == "/api/playlist/page" -> {
                val offset = body.optString("pageToken").removePrefix("p").toIntOrNull()
                if (body.optString("id") != playlistId() || offset == null) reply(exchange, 400, JSONObject().put("error", "unknown page"))
                else reply(exchange, 200, page(offset))
            }
            else -> reply(exchange, 404, JSONObject().put("error", "not found"))
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    val folder = File(args[0])
    val youtube = YoutubeStandInServer(folder)
    val server = HomeBackendStandInServer(folder, youtube::idOf, port = args.getOrNull(1)?.toInt() ?: 0)
    println("HOME backend stand-in at ${server.baseUrl}, YouTube stand-in at ${youtube.baseUrl}, serving ${args[0]}")
}
