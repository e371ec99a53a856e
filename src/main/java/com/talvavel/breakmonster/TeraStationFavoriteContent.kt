package com.talvavel.breakmonster

import androidx.compose.runtime.Composer

/**
 * Wraps TeraRadioStar for a single station as composable content.
 */
internal class TeraStationFavoriteContent(
    private val station: RadioStation,
    private val favorites: RadioFavoritesStore
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Skip recomposition when inputs are unchanged
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Passing 0 gives TeraRadioStar no change flags for its arguments.
            TeraRadioStar(station, favorites, composer, 0)
        }
    }
}
