/*
 * Turns a track reference into a direct HTTPS audio stream URL by having the NewPipe extractor
 * read the YouTube watch page through an HttpURLConnection-based downloader. resolveAudio first
 * checks a per-id cache whose entries live four minutes, then uses a map of in-flight futures so
 * concurrent calls for one id share a single extraction. prepare must run before any extraction,
 * and it installs the downloader into NewPipe only once. Cached entries also keep format and
 * bitrate, which audioInfoForUrl finds again by URL.
 */
package com.talvavel.breakmonster

import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response
import org.schabi.newpipe.extractor.stream.StreamInfo

object ProStreamResolver {
    private const val USER_AGENT = "Mozilla/5.0 (Android 12; Mobile; rv:140.0) Gecko/140.0 Firefox/140.0"

    /**
     * Volatile so the unlocked first check in prepare sees a write made under the lock by another
     * thread.
     */
    @Volatile private var initialized = false
    private val streamCache = ConcurrentHashMap<String, CachedStream>()
    /**
     * Maps an id to the future of the extraction running for it; only the thread whose putIfAbsent
     * succeeded completes and removes it.
     */
    private val inFlight = ConcurrentHashMap<String, CompletableFuture<String>>()

    private data class CachedStream(
        val url: String,
        val expiresAt: Long,
        val audioInfo: ExtractedAudioInfo
    )

    data class ExtractedAudioInfo(val format: String, val bitrateKbps: Int) {
        fun description(): String = AudioQualityLabel.describe(format, bitrateKbps * 1000L)
    }

    /**
     * Fetches each request NewPipe makes, with fixed timeouts and user agent, and wraps the
     * outcome in its Response type.
     */
    private val network = object : Downloader() {
        override fun execute(request: Request): Response {
            val connection = URL(request.url()).openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 25_000
            connection.instanceFollowRedirects = true
            connection.requestMethod = request.httpMethod()
            connection.setRequestProperty("User-Agent", USER_AGENT)
            connection.setRequestProperty("Accept-Encoding", "gzip")

            // Runs after the defaults, so a caller header with the same name replaces them;
            // several values are joined with commas.
            for ((name, values) in request.headers() ?: emptyMap()) {
                if (name.isBlank() || values.isEmpty()) continue
                connection.setRequestProperty(name, values.joinToString(", "))
            }

            request.dataToSend()?.let { payload ->
                connection.doOutput = true
                connection.outputStream.use { it.write(payload) }
            }

            return try {
                val statusCode = connection.responseCode
                // Statuses outside 200..399 read errorStream, which can be null and then gives an
                // empty body.
                val rawStream = if (statusCode in 200..399) connection.inputStream else connection.errorStream
                val body = rawStream?.let { input ->
                    if (request.httpMethod().equals("HEAD", ignoreCase = true)) {
                        ""
                    } else {
                        // gzip is requested explicitly above, so the body is unpacked here only
                        // when the server reports that encoding.
                        val decoded = if (connection.contentEncoding?.contains("gzip", true) == true) {
                            GZIPInputStream(input)
                        } else input
                        decoded.bufferedReader().use { it.readText() }
                    }
                } ?: ""
                Response(
                    statusCode,
                    connection.responseMessage ?: "",
                    linkedMapOf<String, List<String>>().apply {
                        // headerFields carries the status line under a null key, which is skipped.
                        for ((key, values) in connection.headerFields) {
                            if (key != null) this[key] = values
                        }
                    },
                    body,
                    connection.url.toString()
                )
            } finally {
                // Safe to close here because the body has already been read fully into a string.
                connection.disconnect()
            }
        }
    }

    private fun prepare() {
        // Double-checked locking keeps NewPipe.init to one call, even when threads race on the
        // first use.
        if (!initialized) synchronized(this) {
            if (!initialized) {
                NewPipe.init(network)
                initialized = true
            }
        }
    }

    internal fun initialize() { prepare() }

    /**
     * Returns null only for an id that cannot be extracted; failures from getInfo propagate to the
     * caller.
     */
    fun resolveSongName(videoId: String): String? {
        val id = BmqCodec.extractId(videoId) ?: return null
        prepare()
        val info = StreamInfo.getInfo(
            ServiceList.YouTube,
            "https://www.youtube.com/watch?v=$id"
        )
        return info.name
    }

    /**
     * Scans every cached entry for a matching URL without checking expiry, and returns null for a
     * null or unknown URL.
     */
    fun audioInfoForUrl(url: String?): ExtractedAudioInfo? =
        url?.let { playbackUrl ->
            streamCache.values.firstOrNull { it.url == playbackUrl }?.audioInfo
        }

    fun resolveAudio(videoId: String): String {
        val id = BmqCodec.extractId(videoId)
            ?: throw IllegalStateException("Invalid track reference")

        val now = SystemClock.elapsedRealtime()
        // A fresh hit returns at once and never touches inFlight.
        streamCache[id]?.takeIf { it.expiresAt > now }?.let {
            BlackBox.log("BMQ RESOLVER CACHE HIT id=$id")
            return it.url
        }

        val created = CompletableFuture<String>()
        val current = inFlight.putIfAbsent(id, created)
        if (current != null) {
            BlackBox.log("BMQ RESOLVER JOIN existing extraction id=$id")
            // Blocks until the leading thread finishes; its failure surfaces here from get.
            return current.get()
        }

        return try {
            // Rechecked because another extraction may have filled the cache and left inFlight
            // between the first check and putIfAbsent.
            streamCache[id]?.takeIf { it.expiresAt > SystemClock.elapsedRealtime() }?.let {
                created.complete(it.url)
                return it.url
            }

            prepare()
            val info = StreamInfo.getInfo(
                ServiceList.YouTube,
                "https://www.youtube.com/watch?v=$id"
            )

            // Prefer M4A streams, then the highest average bitrate.
            val stream = info.audioStreams
                .filter { it.isUrl && it.content.startsWith("https://") }
                .maxByOrNull { s ->
                    (if (s.format?.name == "M4A") 1_000_000 else 0) +
                        s.averageBitrate.coerceAtLeast(0)
                }
                ?: throw IllegalStateException("No audio-only stream available for this track")

            // The ranking gives M4A a bonus: an M4A at 128 scores 1,000,128 and beats a WEBM at
            // 160, which scores 160.
            val url = stream.content
            // Expires 240,000 ms after now on the elapsedRealtime clock; a bitrate of 128000 is
            // stored as 128, and a non-positive one as 0.
            streamCache[id] = CachedStream(
                url = url,
                expiresAt = SystemClock.elapsedRealtime() + 240_000L,
                audioInfo = ExtractedAudioInfo(
                    format = stream.format?.name?.takeIf { it.isNotBlank() } ?: "AUDIO",
                    bitrateKbps = stream.bitrate.takeIf { it > 0 }?.div(1000) ?: 0
                )
            )
            created.complete(url)
            url
        } catch (t: Throwable) {
            // Passes the failure to any joined waiters before rethrowing it to this caller.
            created.completeExceptionally(t)
            throw t
        } finally {
            // Runs on every exit path, including the early cache return, and removes only this
            // call's own future.
            inFlight.remove(id, created)
        }
    }
}
