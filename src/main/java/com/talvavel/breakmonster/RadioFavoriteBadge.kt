/*
 * Draws TeraRadioStar only for radio-station entries, building a RadioStation from sourceContext,
 * name and uri; other entries draw nothing.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.Composable

internal class RadioFavoriteBadge(private val entry: BreakPlaylistEntry, private val favorites: RadioFavoritesStore) {
    @Composable operator fun invoke() { if (entry.isRadioStation()) TeraRadioStar(RadioStation(entry.sourceContext, entry.name, entry.uri), favorites) }
}
