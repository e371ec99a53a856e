/*
 * Serves song lists as Track results, either from a home loader or from paged YouTube search
 * through the NewPipe extractor. start resets the shared pager state and returns the first page,
 * and more continues from the stored extractor and next page, so it has to follow start. Search
 * pages keep only video or audio streams that TeraSongFilter accepts, keyed by an id taken from
 * each URL. saveCache writes tracks as JSON to shared preferences, and cached reads them back when
 * the home loader has nothing.
 */
package com.talvavel.breakmonster

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.ListExtractor
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.StreamType

class TalvavelDiscovery(context: Context) {
    data class Track(val id: String, val title: String, val url: String)
    /**
     * hasMore tells the caller whether more() can return further songs; fallback marks songs that
     * came from the stored cache or from the fixed discovery queries.
     */
    data class Result(val songs: List<Track>, val hasMore: Boolean, val fallback: Boolean)

    private val automaticHome = TeraHomeBootstrap(context)
    private val prefs = context.applicationContext.getSharedPreferences("tera_home", Context.MODE_PRIVATE)
    private val discoveryQueries = listOf(
        "new music official",
        "pop rock official music",
        "Italian music official",
        "ex yu music official",
        "soul jazz official music"
    )
    /**
     * Pager state shared by start, bind and more. Once extractor and nextPage are cleared, more()
     * returns an empty final result unless home is set and discovery queries remain.
     */
    private var extractor: ListExtractor<*>? = null
    private var nextPage: Page? = null
    private var home = false
    private var queryIndex = 0
    private var fallback = false

    fun cached(): List<Track> {
        val staticSongs = automaticHome.cached()
        if (staticSongs.isNotEmpty()) return staticSongs
        return runCatching {
            // A missing key or malformed entry throws inside runCatching, so a damaged cache gives
            // an empty list rather than a partial one.
            val array = JSONArray(prefs.getString("tracks", "[]") ?: "[]")
            (0 until array.length()).map {
                val value = array.getJSONObject(it)
                // Stored entries carry no duration, so the filter is given 0L.
                Track(value.getString("id"), value.getString("title"), value.getString("url"))
            }.filter { track -> TeraSongFilter.accepts(track.title, 0L) }
        }.getOrDefault(emptyList())
    }

    suspend fun start(
        query: String,
        home: Boolean,
        onHomeProgress: ((List<Track>) -> Unit)? = null
    ) = withContext(Dispatchers.IO) {
        if (home) {
            extractor = null
            nextPage = null
            this@TalvavelDiscovery.home = false
            // With the pager cleared and home false, a following more() falls through to its else
            // branch and returns an empty result with hasMore false.
            Result(automaticHome.load(onHomeProgress), false, false)
        } else {
            ProStreamResolver.initialize()
            this@TalvavelDiscovery.home = false
            queryIndex = 0
            try {
                fallback = home
                search(if (home) discoveryQueries[queryIndex++] else query.trim()).also {
                    if (home) saveCache(it.songs)
                }
            } catch (error: Exception) {
                // Stored tracks stand in only for a home request; otherwise the original search
                // error is rethrown.
                val cached = if (home) cached() else emptyList()
                if (cached.isEmpty()) throw error
                extractor = null
                nextPage = null
                Result(cached, false, true)
            }
        }
    }

    private fun search(text: String): Result {
        val next = ServiceList.YouTube.getSearchExtractor(
            text,
            listOf("videos"),
            ""
        )
        return bind(next)
    }

    private fun bind(next: ListExtractor<*>): Result {
        // fetchPage must run before initialPage is read, because the initial page comes from the
        // fetched data.
        next.fetchPage()
        val page = next.initialPage
        extractor = next
        nextPage = page.nextPage
        // hasMore is true when YouTube reports a next page; with no next page it stays true only
        // while home is set and queries remain, for example queryIndex 2 of 5.
        return Result(mapItems(page.items), nextPage != null || home && queryIndex < discoveryQueries.size, fallback)
    }

    suspend fun more() = withContext(Dispatchers.IO) {
        val page = nextPage
        val active = extractor
        val result = when {
            page != null && active != null -> {
                val loaded = active.getPage(page)
                nextPage = loaded.nextPage
                Result(
                    mapItems(loaded.items),
                    nextPage != null || home && queryIndex < discoveryQueries.size,
                    fallback
                )
            }
            home && queryIndex < discoveryQueries.size -> {
                fallback = true
                search(discoveryQueries[queryIndex++])
            }
            else -> Result(emptyList(), false, fallback)
        }
        // New songs are appended to the cache, duplicates keep their first copy, and only the
        // newest 200 are kept, so 190 cached plus 20 new stores the last 200.
        if (home && result.songs.isNotEmpty()) saveCache((cached() + result.songs).distinctBy { it.id }.takeLast(200))
        result
    }

    /** Page 1 loads the HOME list afresh; a later page continues it. */
    suspend fun discover(page: Int) = runCatching { if (page <= 1) start("music", true) else more() }

    /**
     * Items whose URL yields no id are dropped, and each kept track gets a rebuilt watch URL.
     */
    private fun mapItems(items: List<*>) = items.asSequence()
        .filterIsInstance<StreamInfoItem>()
        .filter {
            it.streamType in setOf(StreamType.VIDEO_STREAM, StreamType.AUDIO_STREAM) &&
                TeraSongFilter.accepts(it.name, it.duration)
        }
        .mapNotNull { item ->
            BmqCodec.extractId(item.url)?.let { Track(it, item.name, "https://www.youtube.com/watch?v=$it") }
        }
        .distinctBy { it.id }
        .toList()

    private fun saveCache(tracks: List<Track>) {
        // An empty list returns early, so an empty page leaves the stored tracks in place.
        if (tracks.isEmpty()) return
        val array = JSONArray()
        tracks.forEach { array.put(JSONObject().put("id", it.id).put("title", it.title).put("url", it.url)) }
        prefs.edit().putString("tracks", array.toString()).apply()
    }
}
