package com.talvavel.breakmonster

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

fun isRadioHttpUrl(url: String): Boolean {
    val scheme = Uri.parse(url).scheme
    return (scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)) &&
        !url.startsWith("https://www.youtube.com/watch?v=", ignoreCase = true)
}

object RadioDirectory {
    data class Country(val name: String, val code: String)

    private val mirrors: List<String> get() = listOf(
        "https://de1.api.radio-browser.info",
        "https://at1.api.radio-browser.info",
        "https://nl1.api.radio-browser.info",
    ).map(ServerSettings::address)

    val countries: List<Country> by lazy {
        // Built from the ISO country codes, named in English and sorted case-insensitively.
        Locale.getISOCountries()
            .map { Country(Locale("", it).getDisplayCountry(Locale.ENGLISH), it) }
            .filter { it.name.isNotBlank() }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
    }

    suspend fun stations(code: String, offset: Int, limit: Int = 80): List<RadioStation> =
        withContext(Dispatchers.IO) {
            // This runs outside the mirror loop, so a code like "de" fails at once with
            // IllegalArgumentException.
            require(code.matches(Regex("[A-Z]{2}")))
            var lastError: Exception? = null
            for (base in mirrors) {
                try {
                    val query = "hidebroken=true&order=votes&reverse=true&limit=$limit&offset=$offset"
                    val connection = URL("$base/json/stations/bycountrycodeexact/$code?$query")
                        .openConnection() as HttpURLConnection
                    connection.connectTimeout = 8000
                    connection.readTimeout = 12000
                    connection.setRequestProperty(
                        "User-Agent",
                        "BrakeMonsterPRO/266 (Radio Browser client)",
                    )
                    connection.setRequestProperty("Accept", "application/json")
                    // The first mirror that returns a 2xx response ends the loop. The connection
                    // is closed whether parsing succeeds or fails.
                    return@withContext try {
                        readStations(connection, code)
                    } finally {
                        connection.disconnect()
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    lastError = e
                }
            }
            // Only the last mirror's error message is kept.
            throw IllegalStateException(lastError?.message ?: "Radio directory unavailable")
        }

    private fun readStations(connection: HttpURLConnection, code: String): List<RadioStation> {
        // A non-2xx status throws here, and the caller then tries the next mirror.
        if (connection.responseCode !in 200..299) {
            error("Radio directory HTTP ${connection.responseCode}")
        }
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        val raw = JSONArray(body)
        val parsed = ArrayList<RadioStation>()
        for (i in 0 until raw.length()) {
            val item = raw.optJSONObject(i) ?: continue
            val name = item.optString("name").trim().take(120)
            val url = item.optString("url_resolved").takeIf { isRadioHttpUrl(it) }
                ?: item.optString("url").takeIf { isRadioHttpUrl(it) }
            // Playlist links are skipped; only direct stream URLs are kept.
            val playable = url != null && url
                .substringBefore('?')
                .lowercase()
                .let { path ->
                    !(path.endsWith(".pls") || path.endsWith(".m3u") ||
                        path.endsWith(".asx") || path.endsWith(".xspf"))
                }
            // A missing lastcheckok defaults to 1, so the station is kept.
            if (name.isNotBlank() && url != null && playable && item.optInt("lastcheckok", 1) != 0) {
                parsed.add(RadioStation(item.optString("stationuuid"), name, url, code))
            }
        }
        // The results are ordered by votes, so the first entry for a repeated URL is the one kept.
        return parsed.distinctBy { it.url }
    }
}

/*
 * Builds the RADIO browser in Compose, with three tabs: saved favorites, a paged per-country
 * station directory, and a FLAC station catalog filtered by genre. RadioHub wraps RadioHubContent,
 * which holds all view state in remembered Compose state. Choosing a country and tapping MORE
 * change `selected` and `page`, and a LaunchedEffect keyed on those two values fetches and merges
 * the pages. A second effect reports the currently listed stations to the caller whenever the tab
 * or its data changes. The panel is drawn inline when embedded, or inside a full-width dialog
 * otherwise, and confirmation dialogs are layered over it.
 */
// Number of stations requested per page from the directory.
private const val STATION_PAGE_SIZE = 80

/**
 * This public entry point only wraps the content in CompactPopupScale. All state and behaviour
 * live in RadioHubContent.
 */
@Composable
fun RadioHub(
    onClose: () -> Unit,
    onPlay: (RadioStation) -> Unit,
    embedded: Boolean = false,
    onItemsChanged: (List<RadioStation>) -> Unit = {},
) {
    CompactPopupScale {
        RadioHubContent(onClose, onPlay, embedded, onItemsChanged)
    }
}

@Composable
private fun RadioHubContent(
    onClose: () -> Unit,
    onPlay: (RadioStation) -> Unit,
    embedded: Boolean,
    onItemsChanged: (List<RadioStation>) -> Unit,
) {
    val context = LocalContext.current
    // Both stores are keyed on the context so the same instances are reused across recompositions.
    val favorites = remember(context) { RadioFavoritesStore.shared(context) }
    val pins = remember(context) { RadioCountryPinsStore.shared(context) }
    val countryListState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    var notice by remember { mutableStateOf<String?>(null) }
    val favoritesListState = rememberLazyListState()
    val dragDistance = remember { mutableFloatStateOf(0f) }
    val lastTapAt = remember { mutableLongStateOf(0L) }
    val draggingFavoriteUrl = remember { mutableStateOf<String?>(null) }
    // The tab is held as a plain string. The UI treats any value other than "stations" or "flac"
    // as the favorites tab, but the items report sends an empty list for any unknown value.
    val viewState = remember { mutableStateOf("favorites") }
    var view by viewState
    val flacGenreState = remember { mutableStateOf("ALL") }
    var flacGenre by flacGenreState
    val flacInfoState = remember { mutableStateOf(false) }
    var flacInfo by flacInfoState
    val selectedState = remember { mutableStateOf<RadioDirectory.Country?>(null) }
    var selected by selectedState
    val pageState = remember { mutableIntStateOf(0) }
    var page by pageState
    val stationListState = remember { mutableStateOf<List<RadioStation>>(emptyList()) }
    var stationList by stationListState
    val hasMoreState = remember { mutableStateOf(false) }
    var hasMore by hasMoreState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val failureState = remember { mutableStateOf<String?>(null) }
    var failure by failureState
    val pendingRemovalState = remember { mutableStateOf<RadioStation?>(null) }
    var pendingRemoval by pendingRemovalState
    // The catalog loads once per context and is filtered on every recomposition rather than stored
    // filtered.
    val flacStations = remember(context) { FlacRadioCatalog.load(context) }
    // Screens narrower than 600dp get a 16sp title, and wider ones get 19sp.
    val titleSize = if (LocalConfiguration.current.screenWidthDp < 600) 16.sp else 19.sp
    val accent = Color(0xFFFFBE46)
    val panelColor = Color(0xFF151915)

    // Changing `selected` or `page` cancels any running fetch and starts a new one. With no
    // country selected, the effect does nothing. Page 2 requests offset 160 when the page size is
    // 80.
    LaunchedEffect(selected, page) {
        val country = selected ?: return@LaunchedEffect
        loading = true
        failure = null
        try {
            val result = RadioDirectory.stations(country.code, page * STATION_PAGE_SIZE)
            // Page 0 replaces the list. Later pages are appended, and distinctBy keeps the first
            // station for each URL so repeats across pages appear once.
            stationList = if (page == 0) result else (stationList + result).distinctBy { it.url }
            // A full page of 80 is taken to mean more may follow. If the last page holds exactly
            // 80, MORE still appears, and the next fetch returns fewer stations and hides it.
            hasMore = result.size >= STATION_PAGE_SIZE
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a restarted or abandoned fetch is not reported as a
            // load failure. The finally block still clears `loading`.
            throw e
        } catch (e: Exception) {
            failure = "Could not load stations. " + (e.message ?: "")
        } finally {
            loading = false
        }
    }

    // LaunchedEffect compares keys with equals, so the fresh favorites list built on each
    // recomposition only restarts the effect when its contents change.
    LaunchedEffect(view, stationList, favorites.entries.toList(), flacGenre, flacStations) {
        // The caller receives the same list the active tab shows, with the same genre filter
        // applied to FLAC stations.
        onItemsChanged(
            when (view) {
                "stations" -> stationList
                "flac" -> flacStations.filter { RadioStyleFilter.matches(it.genre, flacGenre) }
                "favorites" -> favorites.entries.toList()
                else -> emptyList()
            },
        )
    }

    val content: @Composable () -> Unit = {
        // The fuller hub body draws the tabs, country list, stations, FLAC catalog and favorites.
        RadioHubContentBody(
            embedded, panelColor, accent, flacStations, onPlay, onClose, titleSize, favorites, countryListState, pins, scope,
            favoritesListState, viewState, flacGenreState, flacInfoState, selectedState, pageState, stationListState, hasMoreState,
            failureState, loadingState, draggingFavoriteUrl, dragDistance, lastTapAt, pendingRemovalState,
        )()
    }

    // The same content lambda is used in both modes. Only the container differs, and the dialog
    // drops the platform's default width limit.
    if (embedded) {
        content()
    } else {
        Dialog(
            onDismissRequest = onClose,
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            content()
        }
    }

    // The FLAC info dialog is shown above the panel in both modes and closes on OK or dismiss.
    if (flacInfo) {
        AlertDialog(
            onDismissRequest = { flacInfo = false },
            confirmButton = {
                TeraRailButton("OK", { flacInfo = false }, Modifier.width(88.dp), textSize = 13.sp)
            },
            title = { Text("FLAC RADIO") },
            text = { Text("These stations stream lossless FLAC audio.") },
        )
    }

    pendingRemoval?.let { station ->
        AlertDialog(
            onDismissRequest = { pendingRemoval = null },
            confirmButton = {
                TeraRailButton(
                    "REMOVE",
                    {
                        // The favorite is removed by its URL, and `pendingRemoval` is cleared
                        // afterwards so the dialog closes. The favorites tab and the items report
                        // then reflect the change on the next recomposition.
                        favorites.remove(station.url)
                        pendingRemoval = null
                    },
                    Modifier.width(96.dp),
                    ink = Color(0xFFFF9191),
                    textSize = 13.sp,
                )
            },
            dismissButton = {
                TeraRailButton("CANCEL", { pendingRemoval = null }, Modifier.width(96.dp), textSize = 13.sp)
            },
            title = { Text("REMOVE FAVORITE") },
            text = { Text("Remove ${station.name} from RADIO favorites? Playing radio will continue.") },
        )
    }
}
