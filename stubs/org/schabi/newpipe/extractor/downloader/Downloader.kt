// Stand-in for NewPipe Extractor's org.schabi.newpipe.extractor.downloader (Downloader, Request, Response):
// only the members the app calls; the app's own Downloader does the network work.
package org.schabi.newpipe.extractor.downloader

abstract class Downloader {
    abstract fun execute(request: Request): Response

    /**
     * Sends no headers here, unlike NewPipe Extractor's get(url), which passes the preferred
     * Localization and so adds an Accept-Language header.
     */
    fun get(url: String): Response = execute(Request("GET", url, emptyMap(), null))
}

class Request(
    private val httpMethod: String,
    private val url: String,
    private val headers: Map<String, List<String>>?,
    private val dataToSend: ByteArray?,
) {
    fun httpMethod(): String = httpMethod
    fun url(): String = url
    fun headers(): Map<String, List<String>>? = headers
    fun dataToSend(): ByteArray? = dataToSend
}

class Response(
    private val responseCode: Int,
    private val responseMessage: String,
    private val responseHeaders: Map<String, List<String>>,
    private val responseBody: String,
    private val latestUrl: String,
) {
    fun responseCode(): Int = responseCode
    fun responseMessage(): String = responseMessage
    fun responseHeaders(): Map<String, List<String>> = responseHeaders
    fun responseBody(): String = responseBody
    fun latestUrl(): String = latestUrl
}
