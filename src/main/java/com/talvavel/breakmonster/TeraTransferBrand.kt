/*
 * Draws a row of seven progress dots with song and playlist counters for a catalog transfer, plus
 * a width-bounded logo that reacts only to a long press. TeraTransferDots keeps its own Compose
 * state, and two LaunchedEffect blocks drive it. One effect stores the latest non-null progress.
 * The other fills the dots from a known fraction, cycles them when the fraction is null, and keeps
 * them on screen for 450 ms after `active` turns false. The text rows read either the live
 * progress or the stored one, depending on `active`.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.floor
import kotlin.ranges.coerceIn
import kotlinx.coroutines.delay

@Composable
fun TeraTransferDots(
    active: Boolean,
    fraction: Float?,
    progress: BundledCatalogProgress?,
    modifier: Modifier = Modifier,
    prefix: String = "",
    compact: Boolean = false
) {
    // Sets the dot row's alpha and decides whether any counter is shown; it stays true through the
    // 450 ms linger after `active` drops.
    var visible by remember { mutableStateOf(false) }
    var index by remember { mutableIntStateOf(0) }
    var dimPhase by remember { mutableStateOf(false) }
    // Keeps the last non-null progress so the counters can still show final numbers during the
    // linger, even when the caller passes null.
    var lastProgress by remember { mutableStateOf<BundledCatalogProgress?>(null) }
    LaunchedEffect(progress) {
        if (progress != null) lastProgress = progress
    }
    // Keyed on active and fraction, so any change cancels the running infinite loop below and
    // starts again; neither loop ends any other way.
    LaunchedEffect(active, fraction) {
        if (!active) {
            // Briefly keep the dots on screen after the transfer ends, then reset.
            if (visible) {
                // All dots are forced filled only if the stored fraction reached exactly 1 or the
                // dots were already full; otherwise they stay as they were until hidden.
                val complete = lastProgress?.fraction == 1f || index == 7
                if (complete) index = 7
                delay(450)
                visible = false
                index = 0
                lastProgress = null
            }
            return@LaunchedEffect
        }
        visible = true
        if (fraction != null) {
            val clamped = fraction.coerceIn(0f, 1f)
            // For example, 0.5 gives floor(3.5) = 3: dots 0 to 2 are filled and dot 3 blinks,
            // while 1.0 gives 7, filling all seven with none left to blink.
            index = floor(clamped * 7).toInt()
        } else {
            // Unknown progress: cycle the dots indefinitely.
            while (true) {
                // The index runs through 0 to 7, so the filled count grows from none to all seven
                // and then starts over, one step every 180 ms.
                index = (index + 1) % 8
                delay(180L)
            }
        }
        // Known progress: blink the next dot.
        while (true) {
            // Toggles the lit state of the dot at `index`, so it is on for 320 ms and off for 320
            // ms.
            dimPhase = !dimPhase
            delay(320L)
        }
    }
    Column(
        modifier = modifier.height(44.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceEvenly,
            modifier = Modifier
                .fillMaxWidth()
                .height(9.dp)
                .alpha(if (visible) 1f else 0f)
                .semantics {
                    contentDescription = if (active) "Playlist installation in progress" else "Transfer complete"
                }
        ) {
            repeat(7) { dotIndex ->
                val filled = dotIndex < index
                // Only the first dot after the filled ones can blink, and only while a known
                // fraction is active.
                val lit = active && fraction != null && dotIndex == index && dimPhase
                val color = if (filled || lit) Color(0xFFFFD76A) else Color(0xFF52675C)
                Box(
                    Modifier
                        .size(6.dp)
                        .background(color, CircleShape)
                )
            }
        }
        val catalogToShow = if (visible) {
            // During the linger `progress` may already be null, so the stored copy is shown
            // instead.
            if (active) progress else lastProgress
        } else {
            null
        }
        val songText = catalogToShow?.let {
            if (compact) "${it.completedSongs}/${it.totalSongs}" else "${it.completedSongs}/${it.totalSongs} songs"
        }.orEmpty()
        Text(
            text = when {
                prefix.isNotEmpty() && songText.isNotEmpty() -> "$prefix $songText"
                // A prefix with no counts is shown only while the dots are visible; otherwise the
                // text is empty.
                prefix.isNotEmpty() && visible -> prefix
                else -> songText
            },
            color = Color(0xFF96A29E),
            fontSize = 10.sp,
            lineHeight = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
        // The playlist line is added only when the shown progress asks for it, which adds a second
        // text row inside the fixed height.
        if (catalogToShow != null && catalogToShow.showPlaylistCounter) {
            Text(
                text = "${catalogToShow.completedPlaylists}/${catalogToShow.totalPlaylists} pl",
                color = Color(0xFF96A29E),
                fontSize = 10.sp,
                lineHeight = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Clip,
                softWrap = false
            )
        }
    }
}

@Composable
fun TeraTransferBrand(
    width: Dp,
    modifier: Modifier = Modifier,
    onLongClick: () -> Unit = {}
) {
    Box(
        modifier
            .width(width.coerceIn(104.dp, 144.dp))
            .height(48.dp)
            .combinedClickable(
                onClick = {},
                onLongClick = onLongClick
            ),
        contentAlignment = Alignment.CenterStart
    ) {
        Image(
            painter = painterResource(R.drawable.teraphon_logo),
            contentDescription = "TERAPHON",
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp),
            contentScale = ContentScale.Fit
        )
    }
}
