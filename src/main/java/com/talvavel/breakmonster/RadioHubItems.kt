/*
 * Adapts single radio entries to the hub's row composables and supplies the actions those rows
 * run. CountryItem and FavoriteItem wrap one entry in a one-element list and invoke the resulting
 * row at index 0, so each lazy item draws exactly that entry. The click and pin classes write to
 * state holders passed in by the caller: page number, station list, more-pages flag, selected
 * country and view name. StationsFooter only advances the page counter.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The radio hub's list items, each drawn by its row class for one entry.
@Composable
internal fun LazyItemScope.CountryItem(
    country: RadioDirectory.Country,
    countryPins: RadioCountryPinsStore,
    rowFont: TextUnit,
    scope: CoroutineScope,
    countryListState: LazyListState,
    selectedState: MutableState<RadioDirectory.Country?>,
    pageState: MutableIntState,
    stationListState: MutableState<List<RadioStation>>,
    hasMoreState: MutableState<Boolean>,
    viewState: MutableState<String>,
    gold: Color,
) = RadioHubCountryRow(
    listOf(country), countryPins, rowFont, scope, countryListState, selectedState, pageState, stationListState,
    hasMoreState, viewState, gold,
)(this, 0)

/**
 * Uses the same one-element-list adapter as CountryItem, for a favorite station. The drag, offset,
 * auto-scroll time and pending-removal holders are passed through to RadioFavoriteRow unchanged.
 */
@Composable
internal fun LazyItemScope.FavoriteItem(
    station: RadioStation,
    gold: Color,
    favoritesListState: LazyListState,
    favorites: RadioFavoritesStore,
    scope: CoroutineScope,
    draggingFavoriteUrl: MutableState<String?>,
    draggingFavoriteOffsetY: MutableFloatState,
    lastFavoritesAutoScrollAt: MutableLongState,
    onPlay: (RadioStation) -> Unit,
    onClose: () -> Unit,
    rowFont: TextUnit,
    pendingRemoval: MutableState<RadioStation?>,
) = RadioFavoriteRow(
    listOf(station), gold, favoritesListState, favorites, scope, draggingFavoriteUrl, draggingFavoriteOffsetY,
    lastFavoritesAutoScrollAt, onPlay, onClose, rowFont, pendingRemoval,
)(this, 0)

/** MORE loads the next page; it is hidden while a page loads, so taps cannot skip pages. */
@Composable
internal fun StationsFooter(
    hasMoreState: MutableState<Boolean>,
    stationListState: MutableState<List<RadioStation>>,
    loadingState: MutableState<Boolean>,
    failureState: MutableState<String?>,
    pageState: MutableIntState,
) {
    // The button shows only while another page exists and none is loading. A tap only increments
    // pageState, so whatever observes the page number does the fetching. stationListState and
    // failureState are not read here.
    if (hasMoreState.value && !loadingState.value) {
        TeraRailButton("MORE", { pageState.intValue += 1 }, Modifier.width(96.dp), textSize = 13.sp)
    }
}

/** Opens a country's stations from the first page, dropping the previous country's list. */
internal class RadioHubCountryClick(
    private val country: RadioDirectory.Country,
    private val selectedState: MutableState<RadioDirectory.Country?>,
    private val pageState: MutableIntState,
    private val stationListState: MutableState<List<RadioStation>>,
    private val hasMoreState: MutableState<Boolean>,
    private val viewState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The page, list and more flag are reset before the country is set, so the stations view
        // starts at page 0 with no rows left from the previous country. viewState switches to
        // "stations" last.
        pageState.intValue = 0
        stationListState.value = emptyList()
        hasMoreState.value = false
        selectedState.value = country
        viewState.value = "stations"
    }
}

/** Pins or unpins a country; a new pin goes to the top of the list, which is scrolled there. */
internal class RadioHubCountryPinToggle(
    private val countryPins: RadioCountryPinsStore,
    private val country: RadioDirectory.Country,
    private val coroutineScope: CoroutineScope,
    private val countryListState: LazyListState,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // A requested state equal to the current pin state returns without toggling. For example,
        // checked=true for an already pinned code does nothing, so repeated callbacks cannot flip
        // the pin twice.
        if (checked == countryPins.contains(country.code)) return
        countryPins.toggle(country.code)
        // Only pinning scrolls to item 0. Unpinning leaves the scroll position where it is.
        if (checked) coroutineScope.launch { countryListState.scrollToItem(0) }
    }
}

/**
 * The description names the action a tap takes: "Unpin" plus the name for a pinned country, "Pin"
 * plus the name otherwise.
 */
internal fun RadioHubPinFlag(pinned: Boolean, country: RadioDirectory.Country): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = if (pinned) "Unpin ${country.name}" else "Pin ${country.name}"
}

@Composable
internal fun RadioHubPinIcon(pinned: Boolean, gold: Color) {
    // A pinned country gets a filled star in full gold. An unpinned one gets a hollow star in gold
    // at half alpha.
    Text(if (pinned) "★" else "☆", color = if (pinned) gold else gold.copy(alpha = 0.5f), fontSize = 22.sp)
}
