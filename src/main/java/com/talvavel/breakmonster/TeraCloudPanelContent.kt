/*
 * Builds the playlist search panel as a Compose layout from a snapshot of search data and
 * callbacks held in one object. Invoking it with a BoxWithConstraintsScope measures the available
 * width and height. It then lays out a header bar, a search row, the filter controls, a country,
 * search and clear row, and a status area. Filters appear either as inline option chips, when
 * every chip row fits, or as compact buttons that open a selector through openFilter. User actions
 * go to the supplied callbacks, and the three MutableState fields are the only values this code
 * writes.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Holds everything one render needs and has no mutable fields of its own. libraryOpen,
 * openFilterIndex and showResultsPopup are MutableState objects shared with the caller, written
 * when the library, a filter selector or the results popup is requested. Filter options are read
 * from expandedFilterOptions through optionsFor.
 */
internal class TeraCloudPanelContent(
    val categories: List<TeraCloudFilter>,
    val error: String?,
    val state: TeraCloudNativeState,
    val results: List<TeraPlaylistChoice>,
    val expandedFilterOptions: Map<Int, List<TeraCloudOption>>,
    val phone: Boolean,
    val onClose: () -> Unit,
    val country: TeraCloudFilter?,
    val loading: Boolean,
    val extracting: Boolean,
    val heading: String?,
    val status: String?,
    val keyboard: SoftwareKeyboardController?,
    val query: String,
    val onQueryChange: (String) -> Unit,
    val onSearch: (String) -> Unit,
    val onVoice: () -> Unit,
    val libraryOpen: MutableState<Boolean>,
    val onFilterOpen: (Int) -> Unit,
    val openFilterIndex: MutableState<Int?>,
    val onFilterChange: (Int, String) -> Unit,
    val onClear: () -> Unit,
    val onRetry: () -> Unit,
    val onImport: () -> Unit,
    val showResultsPopup: MutableState<Boolean>,
) {
    // Remembers which filter selector is open before notifying the caller.
    fun openFilter(filter: TeraCloudFilter) {
        openFilterIndex.value = filter.domIndex
        onFilterOpen(filter.domIndex)
    }

    /**
     * Counts the non-blank pieces of selectedValue after splitting, so an empty or blank selection
     * counts as zero; the callers treat zero as nothing chosen.
     */
    fun selectedCount(filter: TeraCloudFilter): Int {
        return filter.selectedValue.split(*charArrayOf()).count { it.isNotBlank() }
    }

    /**
     * Label for a collapsed filter button: the upper-cased title passed through AppLanguage.text,
     * with the selected count appended only when it is above zero.
     */
    fun filterButtonText(filter: TeraCloudFilter): String {
        val categoryLabel = AppLanguage.text(filter.title.uppercase(Locale.ROOT))
        val selectedCount = selectedCount(filter)
        return if (selectedCount <= 0) categoryLabel else "$categoryLabel$selectedCount"
    }

    /**
     * Header over a filter's inline chips; unlike filterButtonText, it never carries the selected
     * count.
     */
    fun filterCardHeaderText(filter: TeraCloudFilter): String {
        return AppLanguage.text(filter.title.uppercase(Locale.ROOT))
    }

    /**
     * Resolves the current country text: first the title of the option whose value equals the
     * whole selectedValue, then the filter's displayValue, then WORLDWIDE when displayValue is
     * blank. With no options loaded for the filter, the lookup finds nothing and falls through to
     * displayValue.
     */
    fun filterCountryText(filter: TeraCloudFilter): String {
        val options = expandedFilterOptions.optionsFor(filter)
        val selected = options.firstOrNull { it.value == filter.selectedValue }
        return selected?.title ?: filter.displayValue.ifBlank { "WORLDWIDE" }
    }

    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Below 360dp wide, the brand mark in the header is dropped to leave room for the title.
        val compact = scope.maxWidth < 360.dp
        val fontScale = LocalDensity.current.fontScale
        // Chip columns per row grow with width: 8 from 520dp, 6 from 400dp, otherwise 4.
        val chipColumns = when {
            scope.maxWidth >= 520.dp -> 8
            scope.maxWidth >= 400.dp -> 6
            else -> 4
        }
        // Counts the chip rows needed if every filter were expanded, by ceiling division of the
        // option count by the column count. For example, at 6 columns, 7 options give (7 + 5) / 6
        // = 2 rows. A filter with no options is coerced to 1, so its fallback selector button
        // still reserves a row.
        val visibleOptionRows = categories.sumOf { filter ->
            val optionCount = expandedFilterOptions.optionsFor(filter).size.coerceAtLeast(1)
            (optionCount + chipColumns - 1) / chipColumns
        }
        // Height kept for the status area, matching its branches below: 64dp when an error, an
        // importable state or results add a row with a button, and 24dp for the single-line
        // message.
        val statusReserve = if (error != null) 64.dp else if (state.canImport || results.isNotEmpty()) 64.dp else 24.dp
        // Estimates the height the expanded layout needs: 176dp of fixed chrome, 48dp per chip
        // row, one header line per filter scaled by the font scale (never below 1), plus the
        // status reserve. For example, 3 chip rows, 2 filters, font scale 1.0 and no error or
        // results give 176 + 144 + 44 + 24 = 388dp.
        val requiredHeight = 176.dp + 48.dp * visibleOptionRows + 22.dp * fontScale.coerceAtLeast(1f) * categories.size + statusReserve
        // Option chips are shown inline only when every option row fits on screen.
        val expandedFilters = state.filters.size <= 4 && scope.maxHeight >= requiredHeight
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            // Header bar: the brand mark, the title taking the remaining width through weight, and
            // a close button that calls onClose.
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp).background(teraChromeHeader).padding(start = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (!compact) TeraTransferBrand(width = 64.dp)
                FittedControlText(
                    AppLanguage.text("PLAYLIST SEARCH"),
                    color = teraChromeGold,
                    modifier = Modifier.weight(1f),
                    fontSize = if (phone) 15.sp else 19.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 21.sp
                )
                TeraRailButton("", onClose, ink = cloudText, textSize = 18.sp)
            }
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        TeraSearchInput(query, onQueryChange, AppLanguage.text("Search playlists"), onSearch, onVoice, !loading)
                    }
                    // Remembered per keyboard controller so the same click lambda is reused across
                    // recompositions; it hides the keyboard before flagging the library as open.
                    val openLibrary = remember(keyboard) {
                        {
                            keyboard?.hide()
                            libraryOpen.value = true
                        }
                    }
                    TeraRailButton(
                        "LIBRARY ▾",
                        openLibrary,
                        ink = cloudText,
                        textSize = 12.sp,
                        horizontalPadding = 5.dp,
                        fitted = true
                    )
                }
                // Expanded mode: each filter gets a header, then either a selector button or its
                // options as chips laid out chipColumns per row.
                if (expandedFilters) {
                    categories.forEach { filter ->
                        Text(
                            filterCardHeaderText(filter),
                            color = cloudAccent,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 14.sp
                        )
                        val options = expandedFilterOptions.optionsFor(filter)
                        // Selected values as a set, used to mark each chip active by membership.
                        val selectedValues = filter.selectedValue.split(*charArrayOf()).toSet()
                        // With no options loaded, a plain button opens the filter's selector
                        // instead; this matches the single row reserved for it in
                        // visibleOptionRows.
                        if (options.isEmpty()) {
                            val openSelector = remember(onFilterOpen, filter) {
                                { openFilter(filter) }
                            }
                            TeraRailButton(filter.title, openSelector, ink = cloudText, textSize = 12.sp, fitted = true)
                        } else {
                            options.chunked(chipColumns).forEach { rowOptions ->
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                                    rowOptions.forEachIndexed { index, option ->
                                        val active = option.value in selectedValues
                                        // rightRail is set only on the last chip of each row,
                                        // including a shorter final row.
                                        val lastInRow = index == rowOptions.lastIndex
                                        // Keyed by filter and option, so each chip keeps its own
                                        // lambda; a click reports the filter's domIndex and the
                                        // option value to onFilterChange.
                                        val toggleOption = remember(onFilterChange, filter, option) {
                                            { onFilterChange(filter.domIndex, option.value) }
                                        }
                                        TeraRailButton(
                                            option.title,
                                            toggleOption,
                                            Modifier.weight(1f),
                                            on = active,
                                            ink = if (active) cloudAccent else cloudText,
                                            textSize = if (phone) 11.sp else 13.sp,
                                            horizontalPadding = 2.dp,
                                            rightRail = lastInRow,
                                            fitted = true
                                        )
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Compact mode: filters sit in rows of three equal-width buttons. Each button
                    // is highlighted once its selected count is above zero and opens the filter's
                    // selector when pressed.
                    categories.chunked(3).forEach { rowFilters ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(3.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            rowFilters.forEach { filter ->
                                val selectedCount = selectedCount(filter)
                                val openSelector = remember(onFilterOpen, filter) {
                                    { openFilter(filter) }
                                }
                                TeraRailButton(
                                    filterButtonText(filter),
                                    openSelector,
                                    Modifier.weight(1f),
                                    on = selectedCount > 0,
                                    ink = cloudText,
                                    textSize = 11.sp,
                                    horizontalPadding = 2.dp,
                                    fitted = true
                                )
                            }
                        }
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The country button appears only when a country filter is given. Its visible
                    // label stays fixed, so stateDescription carries the resolved country text for
                    // accessibility services.
                    country?.let { countryFilter ->
                        val openCountry = remember(onFilterOpen, countryFilter) {
                            { openFilter(countryFilter) }
                        }
                        TeraRailButton(
                            "COUNTRY ▾",
                            openCountry,
                            Modifier.weight(1f).semantics { stateDescription = filterCountryText(countryFilter) },
                            ink = cloudText,
                            textSize = 11.sp,
                            horizontalPadding = 3.dp,
                            fitted = true
                        )
                    }
                    // canSearch only controls the flash highlight on SEARCH; the click lambda is
                    // attached either way.
                    val canSearch = !loading && !state.busy && !extracting
                    // query is a remember key, so the lambda is rebuilt when the text changes and
                    // always submits the current query, trimmed, after hiding the keyboard.
                    val submitSearch = remember(keyboard, onSearch, query) {
                        {
                            keyboard?.hide()
                            onSearch(query.trim())
                        }
                    }
                    TeraRailButton(
                        "SEARCH",
                        submitSearch,
                        Modifier.weight(1f),
                        flash = canSearch,
                        ink = cloudAccent,
                        textSize = if (phone) 13.sp else 17.sp,
                        fitted = true
                    )
                    TeraRailButton(
                        "CLEAR",
                        onClear,
                        Modifier.weight(0.75f),
                        ink = cloudText,
                        textSize = 11.sp,
                        horizontalPadding = 3.dp,
                        fitted = true
                    )
                }
                // Only in expanded mode is the resolved country also shown as a line of text under
                // the buttons.
                if (country != null && expandedFilters) {
                    Text(filterCountryText(country), color = cloudSecondary, fontSize = 11.sp, lineHeight = 14.sp, maxLines = 1)
                }
                // A single progress bar covers a running search, an extraction, or the state
                // reporting busy.
                if (loading || extracting || state.busy) {
                    LinearProgressIndicator(Modifier.fillMaxWidth(), color = cloudAccent)
                }
                // The status area picks one branch in order: an error with RETRY, then results or
                // an importable state, then a plain message; statusReserve above mirrors this
                // order.
                if (error != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            error,
                            Modifier.weight(1f),
                            color = Color(0xFFFFA69B),
                            fontSize = 12.sp,
                            lineHeight = 15.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                        TeraRailButton("RETRY", onRetry, ink = cloudAccent)
                    }
                } else if (state.canImport || results.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (results.isNotEmpty()) {
                            // Opens the results popup by setting the shared flag. The label counts
                            // the results; for example, 12 results give SHOW 12 PLAYLISTS.
                            val showResults = remember {
                                { showResultsPopup.value = true }
                            }
                            val resultsLabel = "SHOW ${results.size} PLAYLISTS"
                            TeraRailButton(
                                resultsLabel,
                                showResults,
                                Modifier.weight(1f),
                                ink = cloudText,
                                textSize = 12.sp,
                                fitted = true
                            )
                        } else {
                            // The track count is used only when non-blank, suffixed with songs,
                            // and placed after the heading; a null heading leaves the count alone.
                            val loadedTracks = state.trackCount.takeIf { it.isNotBlank() }?.let { "$it songs" }
                            Text(
                                listOfNotNull(heading, loadedTracks).joinToString(""),
                                Modifier.weight(1f),
                                color = cloudSecondary,
                                fontSize = 12.sp,
                                lineHeight = 15.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2
                            )
                        }
                        // IMPORT sits beside either the results button or the heading text
                        // whenever the state allows import.
                        if (state.canImport) {
                            TeraRailButton("IMPORT", onImport, ink = cloudAccent, textSize = 12.sp)
                        }
                    }
                } else {
                    (heading ?: status)?.takeIf { it.isNotBlank() }?.let { message ->
                        Text(AppLanguage.text(message), color = cloudSecondary, fontSize = 11.sp, lineHeight = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }
            }
        }
    }
}
