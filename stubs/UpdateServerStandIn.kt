// Stands in for the update server (https://downloads.example/app-update.apk): serves the files of one folder of
// this machine over HTTPS (StandInTls) with the HEAD, Range/Content-Range, ETag and If-Match handling the updater
// asks for. buildApk makes such a file: this project's manifest and resources packaged by aapt with another
// version code and an assets/update_notes.json, signed with the stand-in key.
// By hand, from the project root after a build:
//   java -cp target/classes:<kotlin-stdlib.jar> com.talvavel.breakmonster.stubs.UpdateServerStandInKt <folder>
package com.talvavel.breakmonster.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

class UpdateServerStandIn(private val root: File) : AutoCloseable {
    private val server = StandInTls.server(::answer).apply { start() }
    val address: String get() = "https://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange): Unit = exchange.use {
        val file = File(root, exchange.requestURI.path.substringAfterLast('/'))
        val method = exchange.requestMethod
        if (method != "GET" && method != "HEAD") return exchange.sendResponseHeaders(405, -1)
        if (!file.isFile) return exchange.sendResponseHeaders(404, -1)
        val size = file.length()
        val etag = "\"" + file.inputStream().use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(65536)
            while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
            digest.digest().joinToString("") { "%02x".format(it) }
        } + "\""
        val headers = exchange.responseHeaders
        headers["ETag"] = etag
        headers["Accept-Ranges"] = "bytes"
        val match = exchange.requestHeaders.getFirst("If-Match")
        if (match != null && match != etag && match != "*") return exchange.sendResponseHeaders(412, -1)
        if (method == "HEAD") {
            headers["Content-Length"] = size.toString()
            return exchange.sendResponseHeaders(200, -1)
        }
        val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        var start = 0L
        var end = size - 1
        if (range != null) {
            start = range.groupValues[1].toLong()
            end = range.groupValues[2].toLongOrNull()?.coerceAtMost(size - 1) ?: (size - 1)
            if (start > end) {
                headers["Content-Range"] = "bytes */$size"
                return exchange.sendResponseHeaders(416, -1)
            }
            headers["Content-Range"] = "bytes $start-$end/$size"
        }
        exchange.sendResponseHeaders(if (range != null) 206 else 200, end - start + 1)
        RandomAccessFile(file, "r").use { input ->
            input.seek(start)
            val buffer = ByteArray(65536)
            var left = end - start + 1
            while (left > 0) {
                val read = input.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
                if (read < 0) break
                exchange.responseBody.write(buffer, 0, read)
                left -= read
            }
        }
    }

    companion object {
        /**
         * Packages src/main/AndroidManifest.xml with src/main/res and the libraries' resources unpacked by the build
         * (target/aar), as build/android-prepare.sh does, under [versionCode], with [notes] as
         * assets/update_notes.json, and signs it with the stand-in key. Paths are relative to the project root.
         */
        fun buildApk(out: File, versionCode: Long, notes: File) {
            val work = File.createTempFile("stand-in-apk", "").apply { delete(); mkdirs() }
            try {
                // Debian's aapt predates android:dataExtractionRules; the build drops it the same way.
                val manifest = File(work, "AndroidManifest.xml")
                manifest.writeText(File("src/main/AndroidManifest.xml").readLines()
                    .filterNot { "android:dataExtractionRules=" in it }.joinToString("\n"))
                notes.copyTo(File(work, "assets/update_notes.json"))
                val libraries = File("target/aar").listFiles().orEmpty().sorted()
                    .map { File(it, "res") }.filter { it.list()?.isNotEmpty() == true }
                StandInTls.run(
                    "aapt", "package", "-f", "--auto-add-overlay", "-M", manifest.path, "-S", "src/main/res",
                    *libraries.flatMap { listOf("-S", it.path) }.toTypedArray(),
                    "-A", File(work, "assets").path, "-I", "/usr/share/android-framework-res/framework-res.apk",
                    "--version-code", versionCode.toString(), "--replace-version", "-F", out.path,
                )
                StandInTls.signApk(out)
            } finally {
                work.deleteRecursively()
            }
        }
    }
}

fun main(args: Array<String>) {
    val standIn = UpdateServerStandIn(File(args.single()).absoluteFile)
    println("update-server stand-in: ${standIn.address}/<file> (keystore ${StandInTls.keyStoreFile})")
}
