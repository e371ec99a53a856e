package com.talvavel.breakmonster

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TeraMultiSelectHeader(
    title: String,
    totalCount: Int,
    selectionMode: Boolean,
    onExit: () -> Unit,
    selectedCount: Int = 0,
    onSelectAll: () -> Unit = {},
    onInfo: () -> Unit = {},
    allSelected: Boolean = false,
    showProgress: Boolean = false,
    progress: Float? = null,
    search: TeraInlineListSearch? = null
) {
    // This uses the smallest screen width, so rotating the device never switches between the phone
    // and tablet text sizes.
    val phoneLayout = LocalConfiguration.current.smallestScreenWidthDp < 600
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF151E19)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An open search field replaces the whole title row, but only outside selection mode;
            // while selecting, the selection toolbar wins even if search is still open.
            if (!selectionMode && search?.isOpen() == true) {
                TeraListSearchField(search)
            } else if (!selectionMode) {
                search?.let { TeraListSearchIcon(it) }
                // The weight lets the title shrink and ellipsize first, so the song count beside
                // it stays visible.
                Text(
                    text = TeraVisibleTitle.clean(title),
                    modifier = Modifier
                        .weight(1f),
                    color = Color(0xFF66DB93),
                    fontSize = if (phoneLayout) 14.sp else 16.sp,
                    maxLines = if (phoneLayout) 2 else 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = "$totalCount songs",
                    color = Color(0xFFB4C1C8),
                    fontSize = if (phoneLayout) 10.sp else 12.sp
                )
            } else {
                SelectionToolbarIcon("CLOSE", "Exit song selection", onExit)
                Text(
                    text = "$selectedCount/$totalCount",
                    modifier = Modifier.padding(start = 8.dp),
                    color = Color(0xFFE6EFE7),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
                // This spacer takes the free width and pushes select-all and info to the trailing
                // edge.
                Spacer(modifier = Modifier.weight(1f))
                SelectionToolbarIcon(
                    glyph = "SELECT_ALL",
                    contentDescription = "Select all / deselect all songs",
                    onClick = onSelectAll,
                    selected = allSelected
                )
                SelectionToolbarIcon(
                    glyph = "INFO",
                    contentDescription = "Show selected songs and total songs",
                    onClick = onInfo
                )
            }
        }
        if (showProgress) {
            // A null progress means the amount is unknown, so the bar runs indeterminate;
            // otherwise the value is clamped, so 1.4 draws a full bar and -0.2 an empty one.
            if (progress == null) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp),
                    color = Color(0xFFFFD76A),
                    trackColor = Color.Transparent
                )
            } else {
                LinearProgressIndicator(
                    progress = { progress.coerceIn(0f, 1f) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp),
                    color = Color(0xFFFFD76A),
                    trackColor = Color.Transparent
                )
            }
        }
    }
}

@Composable
private fun SelectionToolbarIcon(
    glyph: String,
    contentDescription: String,
    onClick: () -> Unit,
    selected: Boolean = false
) {
    // One remembered interaction source feeds both the button and the pressed flag, so teraRails
    // sees the same press the button handles across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(48.dp)
            .teraRails(selected, pressed = pressed)
            .semantics { this.contentDescription = contentDescription },
        interactionSource = interactionSource
    ) {
        TeraIcon(
            name = glyph,
            tint = if (selected) Color(0xFFFFD76A) else Color(0xFFB4C1C8),
            contentDescription = contentDescription,
            iconSize = 24.dp
        )
    }
}

@Composable
fun TeraSmartSongGestureHints(
    modifier: Modifier = Modifier,
    onRename: (() -> Unit)? = null
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFF151E19)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.fillMaxWidth().height(0.5.dp).background(Color(0xFF37483D)))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(67.dp)
                .padding(horizontal = 3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TeraGestureHint(
                modifier = Modifier.weight(1f),
                direction = "RIGHT",
                label = "SWIPE TO REMOVE",
                color = Color(0xFFFFA19D),
                accessibilityText = "Swipe selected songs RIGHT to REMOVE; return LEFT before release to cancel"
            )
            // A thin vertical rule, shorter than the 67dp row, separates the two hints.
            Spacer(Modifier.width(0.5.dp).height(40.dp).background(Color(0xFF37483D)))
            TeraGestureHint(
                modifier = Modifier.weight(1f),
                direction = "UP",
                label = "ADD TO PL",
                color = Color(0xFF83DDA5),
                accessibilityText = "Long press a selected song, then carry to ADD TO PL"
            )
        }
        // The divider and rename row appear only when a rename callback is given.
        if (onRename != null) {
            Spacer(Modifier.fillMaxWidth().height(0.5.dp).background(Color(0xFF37483D)))
            TeraRailButton(
                label = "RENAME",
                onClick = onRename,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                ink = Color(0xFFE6EFE7),
                minHeight = 48.dp
            )
        }
    }
}

@Composable
private fun TeraGestureHint(
    modifier: Modifier,
    direction: String,
    label: String,
    color: Color,
    accessibilityText: String
) {
    Column(
        modifier = modifier.semantics(mergeDescendants = true) {
            contentDescription = accessibilityText
        },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Canvas(modifier = Modifier.size(34.dp)) {
            // Arrow drawn on a 24-unit grid scaled to the canvas
            val scale = size.minDimension / 24f
            val stroke = 1.5f * scale
            // Any direction other than "RIGHT" draws the up arrow.
            if (direction == "RIGHT") {
                // The shaft runs across the middle row, and both head strokes start at its tip and
                // fall back 6.5 units along each axis.
                drawLine(color, Offset(3.5f * scale, 12f * scale), Offset(20.5f * scale, 12f * scale), stroke, cap = StrokeCap.Round)
                drawLine(color, Offset(20.5f * scale, 12f * scale), Offset(14f * scale, 5.5f * scale), stroke, cap = StrokeCap.Round)
                drawLine(color, Offset(20.5f * scale, 12f * scale), Offset(14f * scale, 18.5f * scale), stroke, cap = StrokeCap.Round)
            } else {
                // The shaft runs up the middle column, and both head strokes start at its top and
                // fall back 6.5 units along each axis.
                drawLine(color, Offset(12f * scale, 21f * scale), Offset(12f * scale, 3f * scale), stroke, cap = StrokeCap.Round)
                drawLine(color, Offset(12f * scale, 3f * scale), Offset(5.5f * scale, 9.5f * scale), stroke, cap = StrokeCap.Round)
                drawLine(color, Offset(12f * scale, 3f * scale), Offset(18.5f * scale, 9.5f * scale), stroke, cap = StrokeCap.Round)
            }
        }
        Spacer(Modifier.height(1.dp))
        Text(
            text = label,
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
