/*
 * Draws two small header controls: a license crown showing the current access tier, and a
 * fixed-size menu button. The crown derives one label from the commerce state. With active paid
 * access it shows the plain image; otherwise it shows a dark-tinted image with the label on top.
 * The menu button tracks its own press state and passes it to the rail decoration instead of using
 * a ripple.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TeraLicenseCrown(
    commerce: TeraCommerce?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // A null commerce falls back to "free", so the crown then reads FREE.
    val entitlementType = commerce?.entitlementType ?: "free"
    // Paid access needs both the active flag and one of the paid tiers, so an inactive "lifetime"
    // entitlement yields FREE, not PRO.
    val activePaidAccess = commerce?.active == true &&
        entitlementType in setOf("paid", "lifetime", "grace")
    // Branch order matters: paid access wins, trial counts only while active, and "development"
    // shows DEV whether active or not.
    val licenseLabel = when {
        activePaidAccess -> "PRO"
        entitlementType == "trial" && commerce?.active == true -> "Trial"
        entitlementType == "development" -> "DEV"
        else -> "FREE"
    }
    // The outer box gives a 32 by 48 dp touch target around the 27 dp crown and carries the spoken
    // label, because the image has no description of its own.
    Box(
        modifier = modifier
            .size(width = 32.dp, height = 48.dp)
            .semantics { contentDescription = "TERAPHON license: $licenseLabel" }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier.size(27.dp, 27.dp),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.tera_license_crown),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                // Without paid access the crown is tinted dark and carries the label.
                colorFilter = if (activePaidAccess) null else ColorFilter.tint(Color(0xFF0B1110))
            )
            // PRO is never drawn as text, only announced through semantics.
            if (!activePaidAccess) {
                // Clipping without soft wrap keeps the label on one line inside the 27 dp crown;
                // only "Trial" uses 8 sp, and every other label uses 7 sp.
                Text(
                    text = licenseLabel,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(top = 9.dp),
                    color = Color.White,
                    fontSize = if (licenseLabel == "Trial") 8.sp else 7.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Top-right menu button drawn on the header chrome.
 */
@Composable
fun TeraMenuHeaderButton(
    onClick: () -> Unit,
    height: Dp = 54.dp
) {
    // The remembered interaction source survives recomposition and is shared by clickable and the
    // rail decoration.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val width = 54.dp
    // teraRails receives the live pressed state; since the clickable passes a null indication, no
    // default ripple is drawn over it.
    val decorated = Modifier
        .width(width)
        .height(height)
        .teraRails(
            pressed = pressed,
            fillTint = teraChromeHeader
        )
    // The localized "MENU" text is used for both the box semantics and the icon description.
    Box(
        modifier = decorated
            .semantics { contentDescription = AppLanguage.text("MENU") }
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        TeraIcon(
            name = "MENU",
            tint = Color.White,
            contentDescription = AppLanguage.text("MENU"),
            iconSize = 25.dp
        )
    }
}
