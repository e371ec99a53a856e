/*
 * Renders TeraRadioStar only for radio-station entries, building a RadioStation from the entry's
 * sourceContext, name and uri; other entries render nothing.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.Composable

@Composable
fun RadioStarBadge(
    entry: BreakPlaylistEntry,
    favorites: RadioFavoritesStore,
) {
    if (!entry.isRadioStation()) return
    TeraRadioStar(
        station = RadioStation(
            stationUuid = entry.sourceContext,
            name = entry.name,
            url = entry.uri,
        ),
        store = favorites,
    )
}
