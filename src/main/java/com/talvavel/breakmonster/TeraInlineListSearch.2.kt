package com.talvavel.breakmonster

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Matches keep their positions in the unfiltered list, so rank-based UI still shows each row's
 * original place, and the input order is preserved. An empty result is possible; callers show
 * TeraNoListMatches for it.
 */
internal fun <T> teraListSearchMatches(
    rows: List<T>,
    query: String,
    title: (T) -> String
): List<IndexedValue<T>> {
    // The matcher is built once per query, not once per row.
    val matchesQuery = TeraLocalSearch.titleMatcher(query)
    return rows.withIndex().filter { matchesQuery(title(it.value)) }
}

@Composable
internal fun TeraListSearchIcon(search: TeraInlineListSearch) {
    val openLabel = AppLanguage.text("Search this list")
    IconButton(
        onClick = search::open,
        modifier = Modifier
            .size(48.dp)
            .semantics { contentDescription = openLabel }
    ) {
        TeraIcon(name = "SEARCH", tint = Color.White, iconSize = 24.dp)
    }
}

@Composable
internal fun TeraListSearchField(search: TeraInlineListSearch) {
    // A null query means search is closed, so nothing is drawn; an empty string still shows the
    // open field.
    val query = search.query ?: return
    val placeholder = AppLanguage.text("Search this list")
    val closeLabel = AppLanguage.text("Close list search")
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }
    val textStyle = MaterialTheme.typography.bodyLarge.copy(
        color = Color(0xFFF5F7F9),
        fontSize = 16.sp
    )

    // The remembered FocusRequester never changes, so this runs once each time the field enters
    // composition and focuses it with the keyboard up.
    LaunchedEffect(focusRequester) {
        focusRequester.requestFocus()
        keyboardController?.show()
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        BasicTextField(
            value = query,
            onValueChange = search::update,
            singleLine = true,
            textStyle = textStyle,
            cursorBrush = SolidColor(Color(0xFFE7C16A)),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { keyboardController?.hide() }),
            modifier = Modifier
                .weight(1f)
                .focusRequester(focusRequester)
                .semantics { contentDescription = placeholder },
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The placeholder is drawn beneath innerTextField so the cursor stays visible
                    // over it.
                    if (query.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = Color(0xFFB4C1C8),
                            style = textStyle,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    innerTextField()
                }
            }
        )
        IconButton(
            onClick = {
                keyboardController?.hide()
                search.close()
            },
            modifier = Modifier
                .size(48.dp)
                .semantics { contentDescription = closeLabel }
        ) {
            TeraIcon(name = "CLOSE", tint = Color(0xFFF5F7F9), iconSize = 22.dp)
        }
    }
}

@Composable
internal fun TeraBillboardListHeader(
    count: Int,
    search: TeraInlineListSearch,
    onYears: () -> Unit
) {
    val configuration = LocalConfiguration.current
    // Smallest width ignores orientation, so rotating a phone keeps the compact text sizes.
    val compactPhone = configuration.smallestScreenWidthDp < 600
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // While searching, the field replaces the icon, title and YEARS button in the same row.
        if (search.isOpen) {
            TeraListSearchField(search)
        } else {
            TeraListSearchIcon(search)
            // Weight plus two lines lets a long title wrap instead of pushing the YEARS button off
            // screen.
            Text(
                text = AppLanguage.text("BILLBOARD TOP 100 • $count"),
                color = Color(0xFFF5F7F9),
                fontSize = if (compactPhone) 16.sp else 21.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            TeraRailButton(
                label = "YEARS",
                onClick = onYears,
                textSize = if (compactPhone) 12.sp else 14.sp
            )
        }
    }
}

@Composable
internal fun TeraNoListMatches(modifier: Modifier = Modifier) {
    Text(
        text = AppLanguage.text("No matching songs"),
        color = Color(0xFFB4C1C8),
        modifier = modifier
    )
}
