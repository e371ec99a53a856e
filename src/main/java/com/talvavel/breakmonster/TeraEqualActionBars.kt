/*
 * Draws two kinds of full-width horizontal bars in which every item gets an equal share of the
 * width: a row of action buttons and a row of top-navigation tabs. Each composable draws nothing
 * for an empty list. Each picks its height by comparing smallestScreenWidthDp with 600 and places
 * a 1dp spacer between neighbouring cells. Navigation cells keep their own press state and pass
 * selection, tint and press into teraRails. A tap sends the destination string back through
 * onSelect.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val barBackground = teraChromeActions
private val barNavigation = teraChromeNavigation
private val barAccent = teraChromeUnderline
private val barActiveIcon = teraChromeGold
private val barMuted = Color(0xFFCED9D2)
private val separator = Color(0xFFA2C3AF).copy(alpha = 0.35f)

@Composable
fun TeraEvenActionBar(actions: List<TeraBarAction>) {
    // With no actions the whole bar is skipped, including its background, so it takes no height.
    if (actions.isEmpty()) return
    val configuration = LocalConfiguration.current
    // smallestScreenWidthDp is the shorter screen side, so rotating the device keeps the same
    // height; for example, 411 gives 32dp and 800 gives 56dp.
    val isPhone = configuration.smallestScreenWidthDp < 600
    val barHeight = if (isPhone) 32.dp else 56.dp
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(barHeight)
            .background(barBackground),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Every cell has weight 1f, so N actions split the width left after the N-1 spacers; for
        // example, 4 actions on 400dp get 99.25dp each.
        actions.forEachIndexed { index, action ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.Center
            ) {
                TeraActionButton(
                    icon                 = action.icon,
                    accessibilityLabel   = action.accessibilityLabel,
                    onClick              = action.onClick,
                    enabled              = action.enabled,
                    selected             = action.selected,
                    modifier             = Modifier.fillMaxSize()
                )
            }
            // The spacer is added only between cells, never after the last one, so the row
            // background shows through as a thin divider.
            if (index != actions.lastIndex) Spacer(modifier = Modifier.width(1.dp))
        }
    }
}

@Composable
fun TeraTopNavigation(
    destinations: List<String>,
    currentPage: String,
    currentSubPage: String?,
    onSelect: (String) -> Unit
) {
    // An empty destination list draws no row at all, so the test tag is absent too.
    if (destinations.isEmpty()) return
    val configuration = LocalConfiguration.current
    val is7Inch = configuration.smallestScreenWidthDp < 600
    val barHeight = if (is7Inch) 35.dp else 64.dp

    Row(
        modifier = Modifier
            .testTag("top-navigation")
            .fillMaxWidth()
            .background(barNavigation)
            .height(barHeight),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        destinations.forEachIndexed { index, destination ->
            // PLAYLISTS also counts as selected while its sub page is open
            val selected = destination == currentPage || (destination == "PLAYLISTS" && currentSubPage == "PLAYLISTS")
            // Keying remember on the destination gives a fresh interaction source when a different
            // destination lands at this position, so its pressed state does not carry over.
            val interactionSource = remember(destination) { MutableInteractionSource() }
            val pressed by interactionSource.collectIsPressedAsState()
            // Any destination not listed here, BILLBOARD among them, falls back to the header
            // tint.
            val slimVariant = when (destination) {
                "FX" -> teraSlimFilter
                "MIX", "MIXER" -> teraSlimMixer
                "RADIO" -> teraSlimTempo
                "QUEUE" -> teraSlimTransport
                "PLAYLISTS" -> teraSlimPlaylist
                else -> teraChromeHeader
            }
            // Semantics comes before clickable, and indication is null, so the only press feedback
            // is the pressed flag handed to teraRails.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .semantics(mergeDescendants = false) {
                        // Screen readers get the translated destination name because the string
                        // key itself is not shown as text.
                        contentDescription = com.talvavel.breakmonster.AppLanguage.text(destination)
                    }
                    .teraRails(
                        on = selected,
                        fillTint = slimVariant,
                        pressed = pressed,
                        underline = is7Inch && destination == "PLAYLISTS"
                    )
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = { onSelect(destination) }
                    ),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // QUEUE shows an emoji and BILLBOARD shows a one-line text label. Every other
                // destination uses TeraIcon, tinted gold when selected and muted otherwise.
                if (destination == "QUEUE") {
                    Text("🌟", fontSize = if (is7Inch) 24.sp else 31.sp)
                } else if (destination == "BILLBOARD") {
                    Text(com.talvavel.breakmonster.AppLanguage.text("billboard"), color = Color.White, fontSize = if (is7Inch) 8.sp else 10.sp, fontWeight = FontWeight.Black, maxLines = 1)
                } else {
                    TeraIcon(destination, if (selected) barActiveIcon else barMuted, com.talvavel.breakmonster.AppLanguage.text(destination))
                }
            }
            // As in the action bar, each divider comes only between tabs, not after the final tab.
            if (index != destinations.lastIndex) Spacer(modifier = Modifier.width(1.dp))
        }
    }
}
