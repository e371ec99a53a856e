// Stand-in for the YouTube web service that NewPipe Extractor talks to: a small HTTPS server on a loopback port that
// answers search (/results?search_query=&page=), stream info (/stream?v=ID) and audio (/audio/ID) from the audio files
// in one folder of this machine. A file's video id is derived from its name, its title is the name without extension.
// Run by hand: java -cp <classes> standin.YoutubeStandInServerKt <folder> [port]; then start the app with
// -Dbreakmonster.server.https://www.youtube.com=https://127.0.0.1:<port> and trust the printed keystore.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves search, stream info and audio for the audio files of one folder over loopback HTTPS,
 * rereading the folder on every request and finding a file by hashing each name again until the id
 * matches. Its certificate is self-signed, made by keytool each time a server is built and valid
 * for two days, so a client reaches it only after installing sslContext, a step YouTube's own
 * certificate does not need.
 */
class YoutubeStandInServer(private val folder: File, port: Int = 0) : AutoCloseable {
    private val audioSuffixes = setOf("m4a", "webm", "mp3", "opus", "ogg", "flac", "wav")

    /** Trusts the server's self-signed certificate; a client installs it to reach the server over HTTPS. */
    val sslContext: SSLContext = selfSignedContext()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext)
        createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        start()
    }
    val baseUrl = "https://127.0.0.1:${server.address.port}"

    fun idOf(file: File): String =
        Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(file.name.toByteArray())).take(11)

    private fun files() = folder.listFiles().orEmpty().filter { it.isFile && it.extension.lowercase() in audioSuffixes }.sortedBy { it.name }

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val path = exchange.requestURI.path
        when {
            path == "/results" -> {
                val words = query["search_query"].orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
                val page = query["page"]?.toIntOrNull() ?: 0
                val hits = files().filter { file -> words.all { file.nameWithoutExtension.lowercase().contains(it) } }
                val items = JSONArray()
                hits.drop(page * PAGE_SIZE).take(PAGE_SIZE).forEach {
                    items.put(JSONObject().put("id", idOf(it)).put("title", it.nameWithoutExtension).put("duration", durationSeconds(it)))
                }
                val next = if (hits.size > (page + 1) * PAGE_SIZE) {
                    "/results?search_query=${java.net.URLEncoder.encode(query["search_query"].orEmpty(), "UTF-8")}&page=${page + 1}"
                } else ""
                reply(exchange, 200, JSONObject().put("items", items).put("next", next).toString().toByteArray(), "application/json")
            }
            path == "/stream" -> {
                val file = files().firstOrNull { idOf(it) == query["v"] }
                    ?: return reply(exchange, 404, "This video is unavailable".toByteArray(), "text/plain")
                val kbps = (file.length() * 8 / 1000 / durationSeconds(file).coerceAtLeast(1)).toInt()
                val audio = JSONObject().put("url", "$baseUrl/audio/${idOf(file)}").put("format", file.extension.lowercase())
                    .put("bitrate", kbps * 1000)
                reply(exchange, 200, JSONObject().put("title", file.nameWithoutExtension).put("audio", JSONArray().put(audio))
                    .toString().toByteArray(), "application/json")
            }
            path.startsWith("/audio/") -> {
                val file = files().firstOrNull { idOf(it) == path.removePrefix("/audio/") }
                    ?: return reply(exchange, 404, ByteArray(0), "text/plain")
                reply(exchange, 200, file.readBytes(), if (file.extension.equals("wav", true)) "audio/wav" else "application/octet-stream")
            }
            else -> reply(exchange, 404, ByteArray(0), "text/plain")
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }

    /** A WAV file's length from its header (byte rate at offset 28); -1 when unknown. */
    private fun durationSeconds(file: File): Long {
        // Only WAV files get a length here; every other format reports -1, and /stream then works
        // out its bitrate as if the file lasted one second, whereas YouTube gives every video its
        // real length.
        if (!file.extension.equals("wav", true) || file.length() < 44) return -1
        val rate = RandomAccessFile(file, "r").use { raf ->
            raf.seek(28)
            Integer.reverseBytes(raf.readInt()).toLong()
        }
        return if (rate > 0) (file.length() - 44) / rate else -1
    }

    /** A self-signed certificate for 127.0.0.1, made with the JDK's keytool. */
    private fun selfSignedContext(): SSLContext {
        val dir = kotlin.io.path.createTempDirectory("yt-standin").toFile()
        val store = File(dir, "standin.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "standin", "-dname", "CN=127.0.0.1",
            "-ext", "san=ip:127.0.0.1,dns:localhost", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        process.inputStream.readBytes()
        check(process.waitFor() == 0) { "keytool failed" }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        dir.deleteRecursively()
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
        return SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, trustManagers.trustManagers, null) }
    }

    override fun close() = server.stop(0)

    private companion object {
        const val PAGE_SIZE = 20
        const val PASSWORD = "standin"
    }
}

fun main(args: Array<String>) {
    val server = YoutubeStandInServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 0)
    println("YouTube stand-in at ${server.baseUrl} serving ${args[0]}")
}
