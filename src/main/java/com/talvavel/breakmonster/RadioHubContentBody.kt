/*
 * Draws the radio hub panel as one Compose column whose middle section depends on a string view
 * key: "countries", "stations", "flac", or any other value for favorites. The caller owns every
 * piece of screen state and passes it in as Compose state holders, so this class holds no state of
 * its own. It reads those holders while composing, which makes it recompose whenever they change.
 * It passes the same holders on to child composables such as CountryItem, StationsFooter and
 * FavoriteItem, so state those children write is reflected in the branch shown here. A progress
 * bar at the bottom appears in any view while a load runs and station rows are already listed.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/**
 * Every field is either fixed configuration (colours, font size, callbacks, stores, list scroll
 * states) or a caller-owned state holder. Recreating this object with the same holders keeps the
 * UI state.
 */
internal class RadioHubContentBody(
    private val embedded: Boolean,
    private val bg: Color,
    private val gold: Color,
    private val flacStations: List<RadioStation>,
    private val onPlay: (RadioStation) -> Unit,
    private val onClose: () -> Unit,
    private val rowFont: TextUnit,
    private val favorites: RadioFavoritesStore,
    private val countryListState: LazyListState,
    private val countryPins: RadioCountryPinsStore,
    private val scope: CoroutineScope,
    private val favoritesListState: LazyListState,
    private val viewState: MutableState<String>,
    private val flacGenreState: MutableState<String>,
    private val flacInfoState: MutableState<Boolean>,
    private val selectedState: MutableState<RadioDirectory.Country?>,
    private val pageState: MutableIntState,
    private val stationListState: MutableState<List<RadioStation>>,
    private val hasMoreState: MutableState<Boolean>,
    private val failureState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val draggingFavoriteUrlState: MutableState<String?>,
    private val draggingFavoriteOffsetYState: MutableFloatState,
    private val lastFavoritesAutoScrollAtState: MutableLongState,
    private val pendingRemovalState: MutableState<RadioStation?>
) {
    /**
     * Declared as an operator so a composable can call an instance directly, as body().
     */
    @Composable
    operator fun invoke() {
        // When embedded, the panel fills its parent; otherwise it takes 96% of the width and 90%
        // of the height. Background and border share one 4dp shape, and the padding comes after
        // the border, so content sits 8dp inside the gold line.
        Column(
            modifier = (if (embedded) Modifier.fillMaxSize() else Modifier
                .fillMaxWidth(0.96f)
                .fillMaxHeight(0.90f))
                .background(bg, RoundedCornerShape(4.dp))
                .border(1.dp, gold.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The countries button toggles, going from "countries" to "favorites" and from any
            // other view to "countries". Opening FLAC always resets the genre filter to "ALL", so
            // an earlier genre choice is not kept.
            RadioTopControls(
                view = viewState.value,
                onCountries = { viewState.value = if (viewState.value == "countries") "favorites" else "countries" },
                onFavorites = { viewState.value = "favorites" },
                onFlac = { viewState.value = "flac"; flacGenreState.value = "ALL" }
            )
            // The row is composed only when it will hold a button: info in the FLAC view, close
            // when not embedded. An embedded panel outside FLAC shows neither button.
            if (viewState.value == "flac" || !embedded) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
                    verticalAlignment = Alignment.Top
                ) {
                    if (viewState.value == "flac") {
                        TeraRailButton(
                            "ⓘ",
                            { flacInfoState.value = true },
                            Modifier.size(48.dp),
                            textSize = 20.sp,
                            maxLines = 1
                        )
                    }
                    if (!embedded) {
                        TeraRailButton(
                            "×",
                            onClose,
                            Modifier.size(48.dp),
                            textSize = 22.sp,
                            maxLines = 1
                        )
                    }
                }
            }
            // Matching is on exact strings, so a misspelled view value falls through to the
            // favorites branch.
            when (viewState.value) {
                "countries" -> {
                    Text("COUNTRIES", color = gold, fontSize = 12.sp)
                    LazyColumn(Modifier.weight(1f), state = countryListState) {
                        // Keying on the country code keeps each row's identity when the pin store
                        // reorders the list; LazyColumn throws if two countries share a code.
                        items(countryPins.orderedCountries(), key = { it.code }) { country ->
                            CountryItem(
                                country,
                                countryPins,
                                rowFont,
                                scope,
                                countryListState,
                                selectedState,
                                pageState,
                                stationListState,
                                hasMoreState,
                                viewState,
                                gold
                            )
                        }
                    }
                }
                "stations" -> {
                    // With no country selected, the prefix is empty and the title reads " · RADIO
                    // STATIONS". Locale.ENGLISH keeps the uppercasing independent of the device
                    // locale.
                    Text(
                        "${selectedState.value?.name?.uppercase(Locale.ENGLISH) ?: ""} · RADIO STATIONS",
                        color = gold,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                    if (failureState.value != null) {
                        Text(failureState.value ?: "", color = Color(0xFFFF9191), fontSize = 17.sp)
                    }
                    // This bar covers only a first-page load with nothing listed yet; the bar
                    // after the when covers loads with rows already shown, so at most one bar
                    // appears at a time.
                    if (loadingState.value && stationListState.value.isEmpty()) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    // The empty message needs all three conditions, so it never shows during a
                    // load or next to an error.
                    if (!loadingState.value && failureState.value == null && stationListState.value.isEmpty()) {
                        Text("NO STATIONS FOUND", color = Color.White, fontSize = 14.sp)
                    }
                    LazyColumn(Modifier.weight(1f)) {
                        // Stations are keyed by URL, so two results with the same URL would make
                        // LazyColumn throw.
                        items(stationListState.value, key = { it.url }) { station ->
                            RadioStationRow(station, onPlay, onClose, rowFont, favorites)
                        }
                        // The footer is always the last list item and gets the paging, loading and
                        // failure holders along with the list itself.
                        item {
                            StationsFooter(
                                hasMoreState,
                                stationListState,
                                loadingState,
                                failureState,
                                pageState
                            )
                        }
                    }
                }
                "flac" -> {
                    RadioStyleControls(flacGenreState.value, { flacGenreState.value = it })
                    // The filter runs again on every recomposition of this branch and is not
                    // cached, so a new genre from the style controls shows up at once.
                    val visibleFlacStations = flacStations.filter {
                        RadioStyleFilter.matches(it.genre, flacGenreState.value)
                    }
                    LazyColumn(Modifier.weight(1f)) {
                        items(visibleFlacStations, key = { it.url }) { station ->
                            RadioStationRow(station, onPlay, onClose, rowFont, favorites)
                        }
                    }
                }
                // Any other view shows the favorites list.
                else -> {
                    Text(
                        "FAVORITES · ${favorites.entries.size}",
                        color = gold,
                        fontSize = 12.sp
                    )
                    // The hint replaces nothing; the header above still shows the count, which is
                    // 0 here.
                    if (favorites.entries.isEmpty()) {
                        Text(
                            "No favorites yet. COUNTRY → choose a station; ★ saves a radio favorite.",
                            color = Color.White,
                            fontSize = 14.sp
                        )
                    }
                    LazyColumn(Modifier.weight(1f), state = favoritesListState) {
                        // All favorite rows share one set of drag holders (URL, Y offset, last
                        // auto-scroll time), so only one row can be dragged at a time. Rows are
                        // keyed by URL so that a row keeps its identity when the favorites are
                        // reordered.
                        items(favorites.entries, key = { it.url }) { station ->
                            FavoriteItem(
                                station,
                                gold,
                                favoritesListState,
                                favorites,
                                scope,
                                draggingFavoriteUrlState,
                                draggingFavoriteOffsetYState,
                                lastFavoritesAutoScrollAtState,
                                onPlay,
                                onClose,
                                rowFont,
                                pendingRemovalState
                            )
                        }
                    }
                }
            }
            // This check sits outside the when, so the bar shows in whatever view is open, for
            // example after the user leaves the stations list while another page is still loading.
            if (loadingState.value && stationListState.value.isNotEmpty()) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
