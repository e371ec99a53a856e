/*
 * Defines the rail palette and a rail-style toggle button for Compose controls. TeraRailButton
 * keeps its own interaction source to watch for presses, then passes its on and pressed flags to
 * the teraRails modifier, which paints the fill, side rails and bottom line behind the content.
 * The label goes through AppLanguage.text for the accessibility description and
 * AppLanguage.compact for the visible text.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The 35% alpha is built into the colour, so every rail drawn with the default ink is translucent
 * without any further copy.
 */
internal val TeraRailInk = Color(0xFFA2C3AF).copy(alpha = 0.35f)
internal val TeraRailOnText = Color(0xFF66DB93)
internal val TeraRailOffText = Color(0xFFCED9D2)
internal val TeraSlimPlaylist = Color(0xFF225047)
internal val TeraSlimMixer = Color(0xFF264642)
internal val TeraSlimFilter = Color(0xFF2C4D43)
internal val TeraSlimTempo = Color(0xFF254B52)
internal val TeraSlimMonster = Color(0xFF453747)
internal val TeraSlimVoice = Color(0xFF42503A)
internal val TeraSlimTransport = Color(0xFF214C40)
internal val TeraSlimAnnouncer = Color(0xFF695A1F)
internal val TeraSlimDanger = Color(0xFF523438)
/**
 * These lower-case aliases would compile to the same JVM getter names as the capitalised vals
 * above, so each JvmName gives it a distinct getter.
 */
@get:JvmName("teraRailInkAlias") internal val teraRailInk = TeraRailInk
@get:JvmName("teraRailOnTextAlias") internal val teraRailOnText = TeraRailOnText
@get:JvmName("teraRailOffTextAlias") internal val teraRailOffText = TeraRailOffText
@get:JvmName("teraSlimPlaylistAlias") internal val teraSlimPlaylist = TeraSlimPlaylist
@get:JvmName("teraSlimMixerAlias") internal val teraSlimMixer = TeraSlimMixer
@get:JvmName("teraSlimFilterAlias") internal val teraSlimFilter = TeraSlimFilter
@get:JvmName("teraSlimTempoAlias") internal val teraSlimTempo = TeraSlimTempo
@get:JvmName("teraSlimMonsterAlias") internal val teraSlimMonster = TeraSlimMonster
@get:JvmName("teraSlimVoiceAlias") internal val teraSlimVoice = TeraSlimVoice
@get:JvmName("teraSlimTransportAlias") internal val teraSlimTransport = TeraSlimTransport
@get:JvmName("teraSlimAnnouncerAlias") internal val teraSlimAnnouncer = TeraSlimAnnouncer

/**
 * Setting flash to false disables clicks, stops the press fill and dims the icon and text to 38%
 * alpha. The default for ink reads on because parameter defaults are evaluated in order.
 */
@Composable
internal fun TeraRailButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    on: Boolean = false,
    flash: Boolean = true,
    ink: Color = if (on) TeraRailOnText else TeraRailOffText,
    textSize: TextUnit = 14.sp,
    weight: FontWeight = FontWeight.SemiBold,
    minHeight: Dp = 48.dp,
    maxLines: Int = 2,
    fillTint: Color = TeraChromeHeader,
    leftRail: Boolean = true,
    rightRail: Boolean = true,
    icon: String? = null,
    horizontalPadding: Dp = 8.dp,
    underline: Boolean = false,
    fitted: Boolean = false
) {
    // The same remembered source feeds both clickable and the pressed state, so a touch shows up
    // as the opaque rail fill. No indication is passed, so there is no ripple.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // For example, the off colour drawn at alpha 0.38 marks a disabled button, while on and off
    // still keep their own hue.
    val contentColor = if (flash) ink else ink.copy(alpha = 0.38f)
    // teraRails comes before padding, so rails and fill span the full bounds. clickable also comes
    // before padding, so the padded area still accepts touches.
    Box(
        modifier
            .defaultMinSize(minWidth = 48.dp, minHeight = minHeight)
            .teraRails(
                on = on,
                pressed = flash && pressed,
                fillTint = fillTint,
                leftRail = leftRail,
                rightRail = rightRail,
                underline = underline
            )
            .semantics { contentDescription = AppLanguage.text(if (on) "$label ON" else label) }
            .clickable(source, null, enabled = flash, onClick = onClick)
            .padding(horizontal = horizontalPadding, vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            if (icon != null) {
                TeraIcon(icon, contentColor, iconSize = 18.dp)
                Spacer(Modifier.width(9.dp))
            }
            val displayLabel = AppLanguage.compact(label)
            // The fitted branch ignores maxLines and draws at 1.15 times textSize, so the default
            // 14sp becomes 16.1sp.
            if (fitted) {
                FittedControlText(
                    text = displayLabel,
                    color = contentColor,
                    fontSize = textSize * 1.15f,
                    fontWeight = weight,
                    textAlign = TextAlign.Center
                )
            } else {
                Text(
                    displayLabel,
                    color = contentColor,
                    fontSize = textSize,
                    fontWeight = weight,
                    textAlign = TextAlign.Center,
                    maxLines = maxLines,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Only draws behind the content and never changes layout. With vertical set, rails run the full
 * height and no bottom line is drawn.
 */
internal fun Modifier.teraRails(
    on: Boolean = false,
    ink: Color = TeraRailInk,
    vertical: Boolean = false,
    pressed: Boolean = false,
    blinkAlpha: Float = 1f,
    fillTint: Color = TeraChromeHeader,
    leftRail: Boolean = true,
    rightRail: Boolean = true,
    underline: Boolean = false
): Modifier = drawBehind {
    // The inset is half the stroke, so a line centred at x equal to the inset lies fully inside
    // the bounds and is not clipped.
    val stroke = 1.dp.toPx()
    val inset = stroke / 2f
    val right = size.width - inset
    val top = if (vertical) 0f else 4.dp.toPx()
    // In horizontal mode the rails stop 4dp short of each edge, so a 48dp-high button gets rails
    // from 4dp to 44dp. An underline extends them down so they meet it.
    val bottom = if (vertical) size.height else if (underline) size.height - inset else size.height - 4.dp.toPx()
    // A press always gives full opacity. Otherwise blinkAlpha is clamped, so 1.5 becomes 1 and
    // -0.2 becomes 0.
    val fill = if (on || pressed) fillTint.copy(alpha = if (pressed) 1f else blinkAlpha.coerceIn(0f, 1f)) else Color.Transparent
    if (on || pressed) {
        // The fill leaves a stroke-wide gap at each drawn rail. With a width of 100px and a 3px
        // stroke, the fill starts at 3px and is 94px wide.
        val fillLeft = if (leftRail) stroke else 0f
        val fillRight = if (rightRail) stroke else 0f
        val fillWidth = (size.width - fillLeft - fillRight).coerceAtLeast(0f)
        if (fillWidth > 0f) drawRect(fill, topLeft = Offset(fillLeft, 0f), size = Size(fillWidth, size.height))
    }
    if (leftRail) drawLine(ink, Offset(inset, top), Offset(inset, bottom), strokeWidth = stroke)
    if (rightRail) drawLine(ink, Offset(right, top), Offset(right, bottom), strokeWidth = stroke)
    // The caller's ink is used only for an underline. A bottom line drawn just because the button
    // is on always uses TeraRailInk.
    if ((on || underline) && !vertical) {
        drawLine(
            if (underline) ink else TeraRailInk,
            Offset(inset, size.height - inset),
            Offset(right, size.height - inset),
            strokeWidth = stroke
        )
    }
}
