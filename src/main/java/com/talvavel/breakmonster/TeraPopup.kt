/*
 * Builds the app's dark, gold-accented popup dialog along with the buttons, section headings and
 * action grids placed inside it. The string overload of TeraPopup forwards to the slot overload,
 * which derives font sizes and window flags from the chosen TeraPopupSize, opens a Dialog and
 * hands layout to TeraPopupContent. Inside the dialog it provides LocalPopupSize and a density,
 * taken from LocalTeraPopupDensity when one is set. TeraPopupButton, TeraPopupSection and
 * TeraPopupActions read LocalPopupSize to shrink their padding and text, so they only get compact
 * styling when composed inside a TeraPopup; elsewhere they fall back to STANDARD.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Opaque ARGB colours shared by the frame, text and buttons; gold marks titles and enabled
 * buttons, and the text colour at 55% alpha marks disabled ones.
 */
private val PopupBackground = Color(0xFF101614)
private val PopupText = Color(0xFFF5F8F6)
private val PopupGold = Color(0xFFF0CB79)
private val PopupBorder = Color(0xFF6B876D)

/**
 * Null means no override, so TeraPopup uses the caller's LocalDensity; a provided Density replaces
 * LocalDensity for all dialog content, because it is provided again inside the Dialog.
 */
val LocalTeraPopupDensity = compositionLocalOf<Density?> { null }
/**
 * Defaults to STANDARD, so popup widgets composed outside a TeraPopup take full-size styling.
 */
private val LocalPopupSize = compositionLocalOf { TeraPopupSize.STANDARD }

@Composable
fun TeraPopup(
    title: String,
    onDismiss: () -> Unit,
    size: TeraPopupSize = TeraPopupSize.STANDARD,
    headerAction: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // The title string goes through AppLanguage.text inside a Text, content becomes the body, and
    // no confirm or dismiss buttons are passed.
    TeraPopup(
        onDismissRequest = onDismiss,
        title = { Text(AppLanguage.text(title)) },
        text = content,
        size = size,
        headerAction = headerAction,
        footer = footer
    )
}

@Composable
fun TeraPopup(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: (@Composable () -> Unit)? = null,
    dismissButton: (@Composable () -> Unit)? = null,
    size: TeraPopupSize = TeraPopupSize.STANDARD,
    headerAction: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null
) {
    val closeDescription = AppLanguage.text("CLOSE")
    // Captured before the Dialog opens and re-provided inside it, so the frame's height conversion
    // and all children use the same density.
    val density = LocalTeraPopupDensity.current ?: LocalDensity.current
    // Every size other than STANDARD gets tighter padding, a smaller corner radius, 12sp body text
    // and a smaller close icon.
    val compactHeader = size != TeraPopupSize.STANDARD
    // smallestScreenWidthDp is the shorter screen side, so a 411dp-wide phone counts as small in
    // either orientation, while a tablet of 600dp or more does not.
    val smallScreen = LocalConfiguration.current.smallestScreenWidthDp < 600
    // Only CAST and NETWORK set this; it turns on decorFitsSystemWindows and removes the frame's
    // safeDrawingPadding.
    val dangerousGeneratedSurface = size == TeraPopupSize.CAST || size == TeraPopupSize.NETWORK
    // For example, SETTINGS gives 14sp on a 411dp phone and 16sp on an 800dp tablet.
    val titleFontSize = when (size) {
        TeraPopupSize.SETTINGS -> if (smallScreen) 14.sp else 16.sp
        TeraPopupSize.CAST,
        TeraPopupSize.NETWORK -> 12.sp
        TeraPopupSize.STANDARD -> 20.sp
    }
    val bodyFontSize = if (compactHeader) 12.sp else 18.sp
    // Because usePlatformDefaultWidth is false, the width is set by the frame's widthIn caps of
    // 560dp or 720dp rather than by the platform dialog width.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = dangerousGeneratedSurface
        )
    ) {
        // Buttons, sections and action grids in the body read LocalPopupSize from here to pick
        // their compact styling.
        CompositionLocalProvider(
            LocalDensity provides density,
            LocalPopupSize provides size
        ) {
            TeraPopupContent(
                onDismissRequest = onDismissRequest,
                density = density,
                size = size,
                smallScreen = smallScreen,
                compactHeader = compactHeader,
                headerAction = headerAction,
                footer = footer,
                closeDescription = closeDescription,
                titleFontSize = titleFontSize,
                title = title,
                bodyFontSize = bodyFontSize,
                dangerousGeneratedSurface = dangerousGeneratedSurface,
                text = text,
                confirmButton = confirmButton,
                dismissButton = dismissButton
            )
        }
    }
}

@Composable
fun TeraPopupButton(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    icon: String? = null,
    leadingIcon: String? = null
) {
    // One remembered source feeds both clickable and collectIsPressedAsState, so the pressed flag
    // follows real touches across recompositions.
    val popupInteraction = remember { MutableInteractionSource() }
    val pressed by popupInteraction.collectIsPressedAsState()
    // The label from AppLanguage.text is the visible text; for icon-only buttons it is also the
    // spoken description.
    val iconActionDescription = AppLanguage.text(label)
    val size = LocalPopupSize.current
    val compactPopup = size != TeraPopupSize.STANDARD
    val dangerousGeneratedPopup = size == TeraPopupSize.CAST ||
        size == TeraPopupSize.NETWORK
    // In compact sizes the 34dp inner rail plus 7dp of vertical padding above and below adds up to
    // 48dp, so the touch target matches the STANDARD height.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .then(
                if (icon != null) {
                    // The description sits on the clickable node, and TeraIcon gets a null
                    // description, so screen readers announce the button once.
                    Modifier.semantics(mergeDescendants = false) {
                        contentDescription = iconActionDescription
                    }
                } else {
                    Modifier
                }
            )
            .clickable(
                interactionSource = popupInteraction,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .padding(vertical = if (compactPopup) 7.dp else 0.dp),
        contentAlignment = Alignment.Center
    ) {
        // The inner box draws the rails and holds the content; compact sizes use PopupBorder ink
        // and smaller padding.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (compactPopup) 34.dp else 48.dp)
                .teraRails(
                    ink = if (compactPopup) PopupBorder else TeraRailInk,
                    pressed = enabled && pressed
                )
                .padding(
                    horizontal = if (compactPopup) 5.dp else 10.dp,
                    vertical = if (compactPopup) 3.dp else 8.dp
                ),
            contentAlignment = Alignment.Center
        ) {
        // When icon is set it wins: the label is only spoken, and leadingIcon is ignored.
        if (icon != null) {
            TeraIcon(icon, if (enabled) PopupGold else PopupText.copy(alpha = 0.55f), null, 22.dp)
        } else {
            val buttonTextColor = if (enabled) PopupGold else PopupText.copy(alpha = 0.55f)
            // CAST or NETWORK gives 10sp on a 13sp line, SETTINGS 12sp on 15sp, and STANDARD 17sp
            // on 22sp.
            val buttonFontSize = if (dangerousGeneratedPopup) 10.sp else if (compactPopup) 12.sp else 17.sp
            val buttonLineHeight = if (dangerousGeneratedPopup) 13.sp else if (compactPopup) 15.sp else 22.sp
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (leadingIcon != null) {
                    TeraIcon(leadingIcon, buttonTextColor, null, 22.dp)
                }
                // weight with fill false lets a long label wrap inside the row instead of pushing
                // the leading icon out, while a short label keeps its natural width and stays
                // centred.
                Text(
                    iconActionDescription,
                    modifier = Modifier.weight(1f, fill = false),
                    color = buttonTextColor,
                    fontSize = buttonFontSize,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = buttonLineHeight
                )
            }
        }
        }
    }
}

/**
 * Draws a divider followed by a bold gold heading marked for accessibility; compact sizes shrink
 * the top gap to 2dp and the text to 11sp.
 */
@Composable
fun TeraPopupSection(title: String) {
    val compactSection = LocalPopupSize.current != TeraPopupSize.STANDARD
    HorizontalDivider(
        modifier = Modifier.padding(top = if (compactSection) 2.dp else 6.dp),
        color = PopupBorder
    )
    Text(
        AppLanguage.text(title),
        modifier = Modifier.semantics { heading() },
        color = PopupGold,
        fontSize = if (compactSection) 11.sp else 16.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
fun TeraPopupActions(vararg actions: TeraPopupAction) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // For example, 300dp of width at font scale 1.0 gives two columns, but the same width at
        // font scale 1.5, or any width under 240dp, gives one.
        val maxColumns = if (maxWidth >= 240.dp && LocalDensity.current.fontScale <= 1.3f) 2 else 1
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
        // With two columns, five actions chunk into rows of 2, 2 and 1; every action gets weight
        // 1f, so buttons in a row share its width equally.
        actions.asList().chunked(maxColumns).forEach { rowActions ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowActions.forEach { action ->
                    // The subtitle, if any, stands under the button's label.
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        TeraPopupButton(
                            label = action.label,
                            onClick = action.onClick,
                            enabled = action.enabled,
                            icon = action.icon
                        )
                        // The subtitle line appears only when subtitle is non-null and also passes
                        // through AppLanguage.text.
                        action.subtitle?.let { Text(AppLanguage.text(it), color = PopupText, fontSize = 11.sp) }
                    }
                }
            }
        }
        }
    }
}

/**
 * The popup frame: title row (title, optional header action, close), the body, the optional
 * footer and the optional dismiss/confirm row, kept within the window height.
 */
@Composable
private fun TeraPopupContent(
    onDismissRequest: () -> Unit,
    density: Density,
    size: TeraPopupSize,
    smallScreen: Boolean,
    compactHeader: Boolean,
    headerAction: (@Composable () -> Unit)?,
    footer: (@Composable () -> Unit)?,
    closeDescription: String,
    titleFontSize: TextUnit,
    title: @Composable () -> Unit,
    bodyFontSize: TextUnit,
    dangerousGeneratedSurface: Boolean,
    text: @Composable () -> Unit,
    confirmButton: (@Composable () -> Unit)?,
    dismissButton: (@Composable () -> Unit)?
) {
    // The window's container height in pixels, converted with the same density the content uses,
    // caps the frame so the weighted body shrinks and scrolls instead of overflowing.
    val maxHeight = with(density) { LocalWindowInfo.current.containerSize.height.toDp() }
    val shape = RoundedCornerShape(if (compactHeader) 3.dp else 6.dp)
    // Padding placed before the background forms an outer margin, and padding after the border
    // insets the content; STANDARD on a tablet gives a 24dp margin, a 560dp maximum width and 16dp
    // of inner padding.
    Column(
        Modifier
            // Only CAST and NETWORK fit the system windows; the other sizes keep clear of the bars here.
            .then(if (dangerousGeneratedSurface) Modifier else Modifier.safeDrawingPadding())
            .padding(if (smallScreen) 8.dp else 24.dp)
            .widthIn(max = if (size == TeraPopupSize.STANDARD) 560.dp else 720.dp)
            .heightIn(max = maxHeight)
            .background(PopupBackground, shape)
            .border(1.dp, PopupBorder, shape)
            .padding(if (compactHeader) 8.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(if (compactHeader) 4.dp else 10.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weighted title box takes the leftover width, keeping the header action and close
            // button at the end of the row.
            Box(Modifier.weight(1f).semantics { heading() }) {
                ProvideTextStyle(TextStyle(color = PopupGold, fontSize = titleFontSize, fontWeight = FontWeight.Bold)) { title() }
            }
            headerAction?.invoke()
            // The close target stays 48dp square whatever the icon size, and tapping it calls
            // onDismissRequest just as an outside dismissal does.
            Box(
                Modifier
                    .size(48.dp)
                    .semantics { contentDescription = closeDescription }
                    .clickable(role = Role.Button, onClick = onDismissRequest),
                contentAlignment = Alignment.Center
            ) {
                TeraIcon("CLOSE", PopupText, null, if (compactHeader) 18.dp else 22.dp)
            }
        }
        // The body takes the room left under the title and above the footer; long content scrolls itself.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            // The body style sets only colour and size, so text in the body inherits them unless
            // it overrides them.
            ProvideTextStyle(TextStyle(color = PopupText, fontSize = bodyFontSize)) { text() }
        }
        // The footer sits outside the scrolling column, so it stays visible while the body
        // scrolls.
        footer?.invoke()
        if (confirmButton != null || dismissButton != null) {
            // The dismiss and confirm buttons are packed to the right with 8dp between them,
            // dismiss first; the row appears only when at least one of them is given.
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp, Alignment.End), Alignment.CenterVertically) {
                dismissButton?.invoke()
                confirmButton?.invoke()
            }
        }
    }
}
