/*
 * Picks the FLAC badge or the generic radio image from isFlacRadioStation, and classifies playlist
 * entries as radio by their source kind or URI.
 */
package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource

@Composable
fun RadioStationBadge(modifier: Modifier = Modifier, url: String = "", candidate: Boolean = false) {
    val context = LocalContext.current
    val flac = isFlacRadioStation(context, url, candidate)
    Image(painterResource(if (flac) R.drawable.flac_station_badge else R.drawable.radio_1950s), if (flac) "FLAC radio station" else "Radio station", modifier, contentScale = ContentScale.Fit)
}

/**
 * A true candidate short-circuits the lookups; otherwise a non-blank URL counts if
 * RadioArtworkIdentity contains it or a favourite with that URL is a FLAC candidate.
 */
fun isFlacRadioStation(context: Context, url: String, candidate: Boolean = false): Boolean =
    candidate || (url.isNotBlank() && (RadioArtworkIdentity.contains(context, url) || RadioFavoritesStore.shared(context).entries.any { it.url == url && it.flacCandidate }))

/**
 * Case-insensitive: sourceKind "bmr_live" becomes "BMR_LIVE" and matches the "BMR_" prefix.
 */
fun BreakPlaylistEntry.isRadioStation(): Boolean {
    val kind = sourceKind.uppercase()
    return kind == "BMR" || kind == "RADIO" || kind.startsWith("BMR_") || kind.startsWith("RADIO_") || uri.startsWith("bmr:", true)
}
