/*
 * Draws one tappable station row: a small badge, the cleaned station name and a favorite star,
 * side by side and at least 48 dp tall. A tap hands the station to onPlay and then calls onClose.
 * The favorites store is only passed through to the star.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

@Composable
internal fun RadioStationRow(
    station: RadioStation,
    onPlay: (RadioStation) -> Unit,
    onClose: () -> Unit,
    rowFont: TextUnit,
    favorites: RadioFavoritesStore
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .teraRails()
            .clickable {
                // onPlay runs before onClose, so playback is requested before the caller closes
                // anything.
                onPlay(station)
                onClose()
            }
            .padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioStationBadge(Modifier.size(28.dp), station.url, station.flacCandidate)
        Spacer(modifier = Modifier.width(9.dp))
        Text(
            text = TeraVisibleTitle.clean(station.name),
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = rowFont,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
        TeraRadioStar(station, favorites)
    }
}
