/*
 * Renders one country entry of a lazy list as a row with the country name on the left and a pin
 * toggle on the right. Tapping the name runs a RadioHubCountryClick built from the shared
 * selection, page, station list, has-more and view state holders, which the caller owns and passes
 * in. The toggle's checked state comes from asking countryPins whether it holds the country code.
 * Its change handler is a RadioHubCountryPinToggle that also receives the coroutine scope and the
 * country list state. Each click object is remembered per composition so the row does not rebuild
 * it on every recomposition.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import java.util.Locale

// Lazy-list item content for one country row with its pin toggle.
internal class RadioHubCountryRow(
    private val items: List<RadioDirectory.Country>,
    private val countryPins: RadioCountryPinsStore,
    private val rowFont: TextUnit,
    private val coroutineScope: CoroutineScope,
    private val countryListState: LazyListState,
    private val selectedState: MutableState<RadioDirectory.Country?>,
    private val pageState: MutableIntState,
    private val stationListState: MutableState<List<RadioStation>>,
    private val hasMoreState: MutableState<Boolean>,
    private val viewState: MutableState<String>,
    private val gold: Color
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must come from a list sized to items, or this throws.
        val country = items[index]
        // Read once per composition; this one value drives the checked state, the icon and the
        // semantics tag, so all three stay consistent.
        val pinned = countryPins.contains(country.code)
        Row(
            Modifier.fillMaxWidth().teraRails(), verticalAlignment = Alignment.CenterVertically
        ) {
            // Keyed only on country: if the caller hands in new state holders for the same
            // country, the previously built click object is kept.
            val selectClick = remember(country) {
                RadioHubCountryClick(
                    country,
                    selectedState,
                    pageState,
                    stationListState,
                    hasMoreState,
                    viewState
                )
            }
            // Uppercasing with a fixed English locale keeps the result independent of the device
            // language. The weight lets the name take all width left after the 48 dp toggle. The
            // 48 dp minimum height gives the text a full-size touch target.
            Text(
                text = country.name.uppercase(Locale.ENGLISH),
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clickable(onClick = selectClick)
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                color = Color.White,
                fontSize = rowFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
            // Keyed on every captured value, so a change to any of them builds a fresh toggle
            // handler.
            val pinClick = remember(countryPins, country, coroutineScope, countryListState) {
                RadioHubCountryPinToggle(
                    countryPins,
                    country,
                    coroutineScope,
                    countryListState
                )
            }
            // Keyed on pinned so the semantics properties are rebuilt whenever the pin state
            // flips.
            val pinTag = remember(pinned, country) {
                RadioHubPinFlag(pinned, country)
            }
            IconToggleButton(
                checked = pinned,
                onCheckedChange = pinClick,
                modifier = Modifier
                    .size(48.dp)
                    .semantics(properties = pinTag)
            ) {
                RadioHubPinIcon(pinned, gold)
            }
        }
    }
}
