// Stand-in for NewPipe Extractor's core (NewPipe, ServiceList, StreamingService, ListExtractor, Page, MediaFormat):
// only the members the app calls. Requests go through the Downloader given to NewPipe.init to the YouTube
// stand-in server (stubs/standin/YoutubeStandInServer.kt); StreamingService.baseUrl is the address setting.
package org.schabi.newpipe.extractor

import java.net.URLEncoder
import org.json.JSONObject
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.StreamType

object NewPipe {
    private var downloader: Downloader? = null

    fun init(d: Downloader) { downloader = d }

    fun getDownloader(): Downloader = checkNotNull(downloader) { "NewPipe.init was not called" }
}

object ServiceList {
    val YouTube = StreamingService()
}

class StreamingService {
    companion object {
        /** The service address; the app's server setting for https://www.youtube.com points it at a stand-in. */
        var baseUrl: String = System.getProperty("breakmonster.server.https://www.youtube.com") ?: "https://www.youtube.com"
    }

    /**
     * The content and sort filters are ignored here: every search asks baseUrl/results for the
     * bare query, while NewPipe Extractor's service builds its search handler from both filters.
     */
    fun getSearchExtractor(query: String, contentFilter: List<String>, sortFilter: String): ListExtractor<StreamInfoItem> =
        SearchExtractor(query)

    private class SearchExtractor(private val query: String) : ListExtractor<StreamInfoItem>() {
        override fun load(page: Page?): InfoItemsPage<StreamInfoItem> {
            val url = page?.url ?: "$baseUrl/results?search_query=${URLEncoder.encode(query, "UTF-8")}"
            val response = NewPipe.getDownloader().get(url)
            if (response.responseCode() != 200) throw ExtractionException("Search failed: HTTP ${response.responseCode()}")
            val json = JSONObject(response.responseBody())
            val array = json.getJSONArray("items")
            val items = (0 until array.length()).map {
                val item = array.getJSONObject(it)
                StreamInfoItem(
                    item.getString("title"),
                    "https://www.youtube.com/watch?v=${item.getString("id")}",
                    StreamType.VIDEO_STREAM,
                    item.optLong("duration", -1L),
                )
            }
            return InfoItemsPage(items, json.optString("next").takeIf { it.isNotEmpty() }?.let { Page("$baseUrl$it") })
        }
    }
}

class Page(val url: String)

abstract class ListExtractor<T> {
    class InfoItemsPage<T>(val items: List<T>, val nextPage: Page?)

    private var first: InfoItemsPage<T>? = null

    val initialPage: InfoItemsPage<T> get() = checkNotNull(first) { "fetchPage was not called" }

    /**
     * Each call loads the first page again, unlike NewPipe Extractor, whose fetchPage returns
     * early once the page has been fetched.
     */
    fun fetchPage() { first = load(null) }

    fun getPage(page: Page): InfoItemsPage<T> = load(page)

    protected abstract fun load(page: Page?): InfoItemsPage<T>
}

enum class MediaFormat(val suffix: String) {
    M4A("m4a"), WEBMA("webm"), MP3("mp3"), OPUS("opus"), OGG("ogg"), FLAC("flac"), WAV("wav");

    companion object {
        fun ofSuffix(suffix: String): MediaFormat? = entries.firstOrNull { it.suffix.equals(suffix, true) }
    }
}
