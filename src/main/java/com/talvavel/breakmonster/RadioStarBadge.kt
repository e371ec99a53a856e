package com.talvavel.breakmonster

import androidx.compose.runtime.Composable

@Composable
fun RadioStarBadge(
    entry: BreakPlaylistEntry,
    favorites: RadioFavoritesStore,
) {
    // Non-radio entries draw nothing, so this badge can sit on any row.
    if (!entry.isRadioStation()) return
    TeraRadioStar(
        station = RadioStation(
            section = entry.sourceContext,
            name = entry.name,
            uri = entry.uri,
        ),
        favorites = favorites,
    )
}
