/*
 * Builds the RADIO browser in Compose, with three tabs: saved favorites, a paged per-country
 * station directory, and a FLAC station catalog filtered by genre. RadioHub wraps RadioHubContent,
 * which holds all view state in remembered Compose state. Choosing a country and tapping MORE
 * change `selected` and `page`, and a LaunchedEffect keyed on those two values fetches and merges
 * the pages. A second effect reports the currently listed stations to the caller whenever the tab
 * or its data changes. The panel is drawn inline when embedded, or inside a full-width dialog
 * otherwise, and confirmation dialogs are layered over it.
 */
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
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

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
    val stationListState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    var notice by remember { mutableStateOf<String?>(null) }
    var dragDistance by remember { mutableFloatStateOf(0f) }
    var lastTapAt by remember { mutableLongStateOf(0L) }
    // The tab is held as a plain string. The UI treats any value other than "stations" or "flac"
    // as the favorites tab, but the items report sends an empty list for any unknown value.
    var view by remember { mutableStateOf("favorites") }
    var flacGenre by remember { mutableStateOf("ALL") }
    var flacInfo by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<RadioDirectory.Country?>(null) }
    var page by remember { mutableIntStateOf(0) }
    var stationList by remember { mutableStateOf<List<RadioStation>>(emptyList()) }
    var hasMore by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    var pendingRemoval by remember { mutableStateOf<RadioStation?>(null) }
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
        Column(
            modifier = (if (embedded) Modifier.fillMaxWidth() else Modifier.fillMaxSize())
                .background(panelColor)
                .padding(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("RADIO", color = accent, fontSize = titleSize, modifier = Modifier.weight(1f))
                // CLOSE is hidden when embedded, because the host then controls visibility.
                if (!embedded) {
                    TeraRailButton("CLOSE", onClose, Modifier.width(96.dp), fontSize = 13.sp)
                }
            }
            Row {
                listOf("favorites", "stations", "flac").forEach { tab ->
                    TeraRailButton(tab.uppercase(), { view = tab }, Modifier.width(96.dp), fontSize = 13.sp)
                }
            }
            when (view) {
                "stations" -> {
                    val country = selected
                    if (country == null) {
                        LazyColumn(state = countryListState) {
                            items(RadioDirectory.countries) { item ->
                                Text(
                                    item.name,
                                    color = accent,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // Page and list are reset before the country is set,
                                            // so the effect starts at offset 0 and replaces the
                                            // list instead of merging stations from the previous
                                            // country.
                                            page = 0
                                            stationList = emptyList()
                                            selected = item
                                            // The station list state is shared by every country,
                                            // so it is scrolled back to the top for the new one.
                                            scope.launch { stationListState.scrollToItem(0) }
                                        }
                                        .padding(vertical = 6.dp),
                                )
                            }
                        }
                    } else {
                        // Tapping the country name clears the selection to return to the country
                        // list. The old stations stay in memory until another country resets them.
                        TeraRailButton(country.name, { selected = null }, Modifier.fillMaxWidth(), fontSize = 13.sp)
                        failure?.let { Text(it, color = Color(0xFFFF9191)) }
                        LazyColumn(state = stationListState) {
                            items(stationList) { station ->
                                Text(
                                    station.name,
                                    color = Color.White,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { onPlay(station) }
                                        .padding(vertical = 6.dp),
                                )
                            }
                            // MORE is hidden while a page is loading, so repeated taps cannot skip
                            // pages by raising `page` twice.
                            if (hasMore && !loading) {
                                item {
                                    TeraRailButton("MORE", { page += 1 }, Modifier.width(96.dp), fontSize = 13.sp)
                                }
                            }
                        }
                    }
                }
                "flac" -> {
                    TeraRailButton("INFO", { flacInfo = true }, Modifier.width(96.dp), fontSize = 13.sp)
                    LazyColumn {
                        // The FLAC list is filtered by the current `flacGenre`, which starts as
                        // "ALL" and is never changed in this composable.
                        items(flacStations.filter { RadioStyleFilter.matches(it.genre, flacGenre) }) { station ->
                            Text(
                                station.name,
                                color = Color.White,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onPlay(station) }
                                    .padding(vertical = 6.dp),
                            )
                        }
                    }
                }
                else -> {
                    LazyColumn {
                        items(favorites.entries.toList()) { station ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    station.name,
                                    color = Color.White,
                                    modifier = Modifier
                                        .weight(1f)
                                        .clickable { onPlay(station) }
                                        .padding(vertical = 6.dp),
                                )
                                // REMOVE only marks the station as pending. The actual deletion
                                // waits for the confirmation dialog below.
                                TeraRailButton(
                                    "REMOVE",
                                    { pendingRemoval = station },
                                    Modifier.width(96.dp),
                                    fontSize = 13.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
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
                TeraRailButton("OK", { flacInfo = false }, Modifier.width(88.dp), fontSize = 13.sp)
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
                    color = Color(0xFFFF9191),
                    fontSize = 13.sp,
                )
            },
            dismissButton = {
                TeraRailButton("CANCEL", { pendingRemoval = null }, Modifier.width(96.dp), fontSize = 13.sp)
            },
            title = { Text("REMOVE FAVORITE") },
            text = { Text("Remove ${station.name} from RADIO favorites? Playing radio will continue.") },
        )
    }
}
