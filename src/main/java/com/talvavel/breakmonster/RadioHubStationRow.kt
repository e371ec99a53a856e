/*
 * Renders one station entry of a lazy list as a single tappable row holding a badge, the station
 * name and a favorite star. Tapping anywhere on the row runs a RadioHubPlayClick built from
 * onPlay, the station and onClose. The class implements the composable LazyItemScope item function
 * type, so an instance can be handed to a lazy list directly as item content. Favorites are shared
 * through the RadioFavoritesStore, which is passed on to the star.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

// Lazy-list item content for one radio station row.
internal class RadioHubStationRow(
    private val items: List<RadioStation>,
    private val onPlay: (RadioStation) -> Unit,
    private val onClose: () -> Unit,
    private val rowFont: TextUnit,
    private val favorites: RadioFavoritesStore
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items or the lookup throws.
        val station = items[index]
        // Keyed on the callbacks and the station, so a new callback or station yields a fresh
        // click handler.
        val playClick = remember(onPlay, station, onClose) {
            RadioHubPlayClick(onPlay, station, onClose)
        }
        // Clickable comes before padding, so the padded area is also part of the tap target. The
        // row keeps at least a 48 dp height.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).teraRails()
                .clickable(onClick = playClick)
                .padding(horizontal = 6.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The badge is drawn at a fixed 28 dp from the station URL.
            RadioStationBadge(Modifier.size(28.dp), station.url, true)
            Spacer(Modifier.width(6.dp))
            // The weight gives the name whatever width remains after the 28 dp badge, the 6 dp
            // spacer and the star, and a long name is cut with an ellipsis on one line.
            Text(
                text = TeraVisibleTitle.clean(station.name),
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = rowFont,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                softWrap = false
            )
            TeraRadioStar(station, favorites)
        }
    }
}
