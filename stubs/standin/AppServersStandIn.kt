// Stand-in for the app maker's servers: the cloud library (https://library.example: /api/library,
// /api/library/download, /api/library/admin/save|rename|upload with the X-Library-Admin-Key header), the playlist
// transfer host (https://playlist-cloud.example/api/transfers/<id>) and the playlist site (/). A plain HTTP server on a
// loopback port answering from one folder of this machine: library/*.zip (name in library/<key>.name, else the file
// name), transfers/<id>.json, site/index.html. The admin key is given at start; any other key is refused with 401.
// Run by hand: java -cp target/classes:<kotlin-stdlib>:<android-all> standin.AppServersStandInKt <folder> <adminKey> [port]
// and point the app at it with -Dbreakmonster.server.https://library.example=http://127.0.0.1:<port> (same for
// https://playlist-cloud.example and https://playlist.deckstudio.example).
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class AppServersStandIn(private val folder: File, private val adminKey: String, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val library = File(folder, "library").apply { mkdirs() }
    val address: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try { handle(exchange) } catch (e: Exception) { send(exchange, 500, JSONObject().put("error", e.message.orEmpty())) }
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when {
            path == "/api/library" -> send(exchange, 200, JSONObject().put("configured", true).put("items", JSONArray(
                library.listFiles { f -> f.name.endsWith(".zip") }.orEmpty().sortedBy { it.name }
                    .map { JSONObject().put("key", it.name).put("name", nameOf(it)) })))
            path == "/api/library/download" -> {
                val file = File(library, query["key"].orEmpty()).takeIf { it.parentFile == library && it.isFile }
                    ?: return send(exchange, 404, JSONObject().put("error", "Not found"))
                val bytes = if (query["format"] == "backup") backupFormat(file) else file.readBytes()
                exchange.responseHeaders.add("Content-Type", "application/zip")
                exchange.responseHeaders.add("X-Playlist-Zip-Length", bytes.size.toString())
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            path.startsWith("/api/library/admin/") -> {
                if (exchange.requestMethod != "POST") return send(exchange, 405, JSONObject().put("error", "POST only"))
                if (exchange.requestHeaders.getFirst("X-Library-Admin-Key") != adminKey) {
                    return send(exchange, 401, JSONObject().put("error", "Invalid admin key"))
                }
                val body = exchange.requestBody.use { it.readBytes() }
                when (path.removePrefix("/api/library/admin/")) {
                    "save" -> {
                        val request = JSONObject(String(body))
                        val title = request.getString("title")
                        val tracks = request.getJSONArray("tracks")
                        val file = File(library, title.replace(Regex("[^A-Za-z0-9 _-]"), "_") + ".zip")
                        ZipOutputStream(file.outputStream()).use { zip ->
                            zip.putNextEntry(ZipEntry("playlist.json"))
                            zip.write(JSONObject().put("title", title).put("tracks", tracks).toString().toByteArray())
                            zip.closeEntry()
                        }
                        File(library, file.name + ".name").writeText(title)
                        send(exchange, 200, JSONObject().put("key", file.name).put("count", tracks.length()))
                    }
                    "rename" -> {
                        val request = JSONObject(String(body))
                        val file = File(library, request.getString("key")).takeIf { it.parentFile == library && it.isFile }
                            ?: return send(exchange, 404, JSONObject().put("error", "Not found"))
                        File(library, file.name + ".name").writeText(request.getString("name"))
                        send(exchange, 200, JSONObject().put("key", file.name).put("name", request.getString("name")))
                    }
                    "upload" -> {
                        val name = query["filename"].orEmpty()
                        if (!name.endsWith(".zip") || '/' in name) return send(exchange, 400, JSONObject().put("error", "Invalid ZIP filename"))
                        val file = File(library, name).apply { writeBytes(body) }
                        send(exchange, 200, JSONObject().put("key", name).put("count", ZipFile(file).use { it.size() }))
                    }
                    else -> send(exchange, 404, JSONObject().put("error", "Unknown operation"))
                }
            }
            path.startsWith("/api/transfers/") -> {
                val file = File(folder, "transfers/${path.substringAfterLast('/')}.json")
                if (!file.isFile) send(exchange, 404, JSONObject().put("error", "Expired"))
                else send(exchange, 200, JSONObject(file.readText()))
            }
            else -> {
                val page = File(folder, "site/index.html")
                val bytes = if (page.isFile) page.readBytes() else ByteArray(0)
                exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                exchange.sendResponseHeaders(if (page.isFile) 200 else 404, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
        }
    }

    private fun nameOf(file: File) = File(library, file.name + ".name").takeIf { it.isFile }?.readText() ?: file.name.removeSuffix(".zip")

    // The library's playlist.json (title, tracks of {id, title}) as a playlists backup: one playlist whose songs are
    // .bmq assets holding the watch address, listed in manifest.json with their SHA-256.
    private fun backupFormat(file: File): ByteArray {
        val playlist = ZipFile(file).use { zip ->
            val entry = zip.getEntry("playlist.json") ?: return file.readBytes()
            JSONObject(zip.getInputStream(entry).use { String(it.readBytes()) })
        }
        val tracks = playlist.getJSONArray("tracks")
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            val entries = JSONArray(); val assets = JSONArray()
            for (i in 0 until tracks.length()) {
                val track = tracks.getJSONObject(i); val id = track.getString("id")
                val uri = "https://www.youtube.com/watch?v=$id"; val path = "assets/${i.toString().padStart(6, '0')}.bmq"
                val bytes = "$uri\n".toByteArray()
                zip.putNextEntry(ZipEntry(path)); zip.write(bytes); zip.closeEntry()
                entries.put(JSONObject().put("name", track.getString("title")).put("uri", uri).put("yt", true).put("videoId", id))
                assets.put(JSONObject().put("uri", uri).put("path", path).put("videoId", id)
                    .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }))
            }
            val manifest = JSONObject().put("format", "BrakeMonster-all-playlists").put("version", 1).put("scope", "playlists")
                .put("playlists", JSONArray().put(JSONObject().put("id", file.name).put("name", nameOf(file)).put("entries", entries)))
                .put("assets", assets)
            zip.putNextEntry(ZipEntry("manifest.json")); zip.write(manifest.toString().toByteArray()); zip.closeEntry()
        }
        return out.toByteArray()
    }

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val standIn = AppServersStandIn(File(args[0]), args[1], args.getOrNull(2)?.toInt() ?: 0).start()
    println("App servers stand-in at ${standIn.address}")
}
