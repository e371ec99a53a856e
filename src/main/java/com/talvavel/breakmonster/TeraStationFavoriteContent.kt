/*
 * Keeps a station and its favorites store, and renders TeraRadioStar for them when invoked inside
 * a composable.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.Composable

internal class TeraStationFavoriteContent(
    private val station: RadioStation,
    private val favorites: RadioFavoritesStore
) {
    @Composable
    operator fun invoke() {
        TeraRadioStar(station, favorites)
    }
}
