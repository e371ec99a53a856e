/*
 * Renders a full-screen cloud playlist search panel with three overlays on top: a library wheel, a
 * popup listing found playlists, and a picker for one filter's options. Remembered local state
 * decides which overlay shows. The results popup reopens whenever a new non-empty results list
 * arrives, and the filter picker follows openFilterIndex, which openFilter sets and dismissal
 * clears. Filters are split into one country or region filter and the rest before going to the
 * content composable. optionsFor prefers options loaded per filter index over the filter's own and
 * drops paste-link entries.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val cloudBackground = Color(0xFF0C1611)
internal val cloudAccent = Color(0xFF66DB93)
internal val cloudText = Color(0xFFF3FFF7)
internal val cloudSecondary = Color(0xFFBDDCC8)
/**
 * Matches "paste" and "link" up to 12 characters apart in either order, or "paste" then "url" with
 * at most one character between, ignoring case; for example "Paste a link" matches.
 */
private val cloudHiddenLinkPattern = Regex("paste.{0,12}link|link.{0,12}paste|paste.?url", RegexOption.IGNORE_CASE)

@Composable
fun TeraCloudNativePanel(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    onVoice: () -> Unit,
    results: List<TeraPlaylistChoice>,
    state: TeraCloudNativeState,
    expandedFilterOptions: Map<Int, List<TeraCloudOption>>,
    onFilterOpen: (Int) -> Unit,
    connecting: Boolean,
    loading: Boolean,
    message: String?,
    onChoose: (Int) -> Unit,
    onClear: () -> Unit,
    onImport: () -> Unit,
    onFilterChange: (Int, String) -> Unit,
    onRetry: () -> Unit,
    onClose: () -> Unit,
    onLibraryImport: (TeraLibraryItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // A smallest width under 600 dp counts as a phone, and this flag is passed to the content, the
    // results list and each option row.
    val phone = LocalConfiguration.current.smallestScreenWidthDp < 600
    val openFilterIndex = remember { mutableStateOf<Int?>(null) }
    val showResultsPopup = remember { mutableStateOf(false) }
    val showWheel = remember { mutableStateOf(false) }
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on results, so each new list instance reopens the popup when non-empty and closes it
    // when empty.
    LaunchedEffect(results) { showResultsPopup.value = results.isNotEmpty() }

    val countryFilter = state.filters.firstOrNull(::isCountry)
    val otherFilters = state.filters.filterNot(::isCountry)
    // Precedence is loading, then a non-blank ready title, then connecting; null when none
    // applies.
    val loadingText = when {
        loading || state.busy -> "LOADING PLAYLIST…"
        state.readyTitle.isNotBlank() -> TeraVisibleTitle.clean(state.readyTitle)
        connecting -> "CONNECTING TO CLOUDFLARE…"
        else -> null
    }
    // A status equal to "Ready." in any letter case is hidden by becoming null.
    val statusText = TeraVisibleTitle.clean(state.status).takeUnless { it.equals("Ready.", true) }

    BoxWithConstraints(
        modifier = modifier.fillMaxSize().background(cloudBackground)
            .safeDrawingPadding()
            .testTag("playlist-search-panel"),
        propagateMinConstraints = false
    ) {
        // The composable's return value is invoked with the box's scope as its receiver.
        TeraCloudPanelContent(otherFilters, message, state, results, expandedFilterOptions, phone, onClose, countryFilter, connecting, loading, loadingText, statusText, keyboard, query, onQueryChange, onSearch, onVoice, showWheel, onFilterOpen, openFilterIndex, onFilterChange, onClear, onRetry, onImport, showResultsPopup)(this)
    }
    if (showWheel.value) TeraLibraryWheel({ showWheel.value = false }, onLibraryImport)
    // Both the flag and a non-empty list are required before the popup is drawn.
    if (showResultsPopup.value && results.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { showResultsPopup.value = false },
            confirmButton = { TeraRailButton("CLOSE", { showResultsPopup.value = false }, ink = cloudAccent) },
            title = { Text(AppLanguage.text("FOUND ${results.size} PLAYLISTS"), color = cloudAccent, fontWeight = FontWeight.Bold) },
            text = { TeraCloudResultsList(results, onChoose, phone, showResultsPopup) },
            containerColor = cloudBackground
        )
    }
    // openFilterIndex holds a domIndex; if no current filter has that index, no picker appears
    // even though the index stays set.
    val activeFilter = openFilterIndex.value?.let { id -> state.filters.firstOrNull { it.domIndex == id } }
    if (activeFilter != null) {
        val options = expandedFilterOptions.optionsFor(activeFilter)
        // Selections are pipe-separated, so "US|CA" becomes {"US", "CA"}.
        val selected = activeFilter.selectedValue.split('|').toSet()
        AlertDialog(
            onDismissRequest = { openFilterIndex.value = null },
            confirmButton = { TeraRailButton("CLOSE", { openFilterIndex.value = null }, ink = cloudAccent) },
            title = { Text(AppLanguage.text(if (isCountry(activeFilter)) "COUNTRY" else activeFilter.title), color = cloudAccent) },
            text = {
                if (options.isEmpty()) Text(AppLanguage.text("Loading choices…"), color = cloudSecondary)
                else LazyColumn(Modifier.fillMaxWidth().heightIn(max = 470.dp)) {
                    items(options.size) { index -> TeraCloudOptionItem(options, selected, onFilterChange, activeFilter, phone, openFilterIndex, index) }
                }
            },
            containerColor = cloudBackground
        )
    }
}

/**
 * An entry in the map wins even when its list is empty, which leaves the picker showing its
 * loading text instead of falling back to filter.options.
 */
internal fun Map<Int, List<TeraCloudOption>>.optionsFor(filter: TeraCloudFilter): List<TeraCloudOption> =
    (this[filter.domIndex] ?: filter.options).filterNot {
        // Hide options whose titles look like paste-link actions.
        cloudHiddenLinkPattern.containsMatchIn(it.title)
    }

internal fun openFilter(onFilterOpen: (Int) -> Unit, openFilterIndex: MutableState<Int?>, filter: TeraCloudFilter) {
    openFilterIndex.value = filter.domIndex
    // The picker always opens, but only indices of 128 or more call onFilterOpen; lower ones show
    // the options already present.
    if (filter.domIndex >= 128) onFilterOpen(filter.domIndex)
}

/**
 * Every matching filter is removed from otherFilters, but only the first becomes countryFilter, so
 * any further country or region filters reach neither.
 */
internal fun isCountry(filter: TeraCloudFilter): Boolean =
    (filter.title.contains("COUNTRY", true) || filter.title.contains("REGION", true))
