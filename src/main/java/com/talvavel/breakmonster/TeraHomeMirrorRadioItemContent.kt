/*
 * Builds one radio station row: the station at the given index becomes a TalvavelSongRow that
 * plays it on click, shows favorite content from the store in its trailing slot, and is marked
 * playing when its URL equals nowUri.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TeraHomeMirrorRadioItemContent(
    private val items: List<RadioStation>,
    private val nowUri: String?,
    private val onPlayRadio: (RadioStation) -> Unit,
    private val favorites: RadioFavoritesStore
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if i is outside items.
        val station = items[i]
        TalvavelSongRow(
            title = station.name,
            onClick = TeraStationPlayAction(onPlayRadio, station),
            leading = "◉",
            trailing = { TeraStationFavoriteContent(station, favorites)() },
            uri = station.url,
            hiRes = station.flacCandidate,
            playing = station.url == nowUri
        )
    }
}
