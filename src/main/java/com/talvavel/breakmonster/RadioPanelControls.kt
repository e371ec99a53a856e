/*
 * Compose controls for the radio and audio-output popups: a wrapper that limits text scaling on
 * narrow screens, a top row for choosing the radio view, a row of style filters, and an audio
 * output header. Callers pass in the current view and style as strings and receive taps through
 * callbacks, so none of these composables keeps state of its own. The highlight state and the
 * semantics `selected` flag are both taken from those strings. Test tags on the rows and most
 * controls let UI tests find them.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CompactPopupScale(content: @Composable () -> Unit) {
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // Narrow screens cap the font scale so popup text still fits.
    val fontScale = if (configuration.screenWidthDp < 600) {
        // Example: a system font scale of 1.3 on a 400dp-wide screen becomes 1.15, while a scale
        // of 1.0 stays 1.0.
        density.fontScale.coerceAtMost(1.15f)
    } else {
        // Screens 600dp or wider pass the system font scale through unchanged.
        density.fontScale
    }
    // Only fontScale is replaced and density.density is kept, so dp sizes in the content stay the
    // same and only sp text shrinks.
    CompositionLocalProvider(
        LocalDensity provides Density(density.density, fontScale),
        content = content
    )
}

@Composable
fun RadioTopControls(
    view: String,
    onCountries: () -> Unit,
    onFavorites: () -> Unit,
    onFlac: () -> Unit,
) {
    // Each of the three controls has weight 1f, so they split the width into equal parts after the
    // 4dp gaps.
    Row(
        modifier = Modifier.fillMaxWidth().testTag("radio-top-controls"),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The Favorites button is highlighted only when view is exactly "favorites".
        TeraRailButton(
            label = "★ Favorites",
            onClick = onFavorites,
            modifier = Modifier.weight(1f).height(48.dp).testTag("radio-favorites"),
            on = view == "favorites",
            textSize = 12.sp,
            maxLines = 1,
            horizontalPadding = 3.dp,
        )
        // The arrow points up only in the "countries" view, but the button also stays highlighted
        // in "stations", so the stations list reads as part of Countries.
        TeraRailButton(
            label = "Countries ${if (view == "countries") "🔺" else "🔻"}",
            onClick = onCountries,
            modifier = Modifier.weight(1f).height(48.dp).testTag("radio-countries"),
            on = view == "countries" || view == "stations",
            textSize = 12.sp,
            maxLines = 1,
            horizontalPadding = 3.dp,
        )
        // The FLAC control is a Box holding an image rather than a rail button, so its semantics
        // block supplies the spoken label and selected state that the image (contentDescription
        // null) does not give.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .testTag("radio-flac")
                .teraRails(view == "flac", fillTint = teraSlimFilter)
                .semantics {
                    contentDescription = "FLAC radio"
                    selected = view == "flac"
                }
                .clickable(onClick = onFlac),
            contentAlignment = Alignment.Center
        ) {
            // The 44dp image fits inside the 48dp-high box and ContentScale.Fit keeps its aspect
            // ratio.
            Image(painter = painterResource(R.drawable.flac_hq_button), contentDescription = null, modifier = Modifier.size(44.dp), contentScale = ContentScale.Fit)
        }
    }
}

@Composable
fun RadioStyleControls(
    selectedStyle: String,
    onSelect: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().testTag("radio-style-controls"),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // There is one equal-width button per entry in RadioStyleFilter.buttons; onSelect receives
        // whatever RadioStyleFilter.toggle returns for the current and tapped style, not the
        // tapped value itself.
        RadioStyleFilter.buttons.forEach { value ->
            TeraRailButton(
                label = value,
                onClick = { onSelect(RadioStyleFilter.toggle(selectedStyle, value)) },
                modifier = Modifier.weight(1f).height(48.dp)
                    .testTag("radio-style-$value")
                    .semantics { selected = selectedStyle == value },
                on = selectedStyle == value,
                textSize = 12.sp,
                maxLines = 1,
                fillTint = teraSlimFilter,
                horizontalPadding = 3.dp,
            )
        }
    }
}

@Composable
fun AudioOutputHeader(
    onClose: () -> Unit,
    onRefresh: () -> Unit,
    refreshEnabled: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth().testTag("cast-header"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 48dp box makes a larger touch target than the × glyph alone.
        Box(
            modifier = Modifier
                .size(48.dp)
                .testTag("cast-close")
                .semantics { contentDescription = "Close audio output" }
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center
        ) {
            Text("×", color = Color(0xFFF3F6F4), fontSize = 24.sp)
        }
        TeraphonCastIcon(
            color = Color(0xFF66DB93),
            modifier = Modifier.size(18.dp)
        )
        // The title takes all leftover width, which keeps the refresh button at the right edge;
        // long text is cut to one line with an ellipsis.
        Text(
            "AUDIO OUTPUT",
            color = Color(0xFFF3F6F4),
            fontSize = 13.sp,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // When refreshEnabled is false, taps are ignored, but the icon is still drawn in the same
        // colour.
        Box(
            modifier = Modifier
                .size(48.dp)
                .testTag("cast-refresh")
                .semantics { contentDescription = "Refresh receivers" }
                .clickable(enabled = refreshEnabled, onClick = onRefresh),
            contentAlignment = Alignment.Center
        ) {
            Text("🔄", color = Color(0xFF66DB93), fontSize = 20.sp)
        }
    }
}
