/*
 * Shows a dialog with a snapping vertical wheel of the years 1959 to 2026 and lets the user open
 * one year through onOpen. A derived state finds the row nearest the middle of the viewport after
 * each scroll, and every row reads it to set its opacity, font size, weight and border. Tapping
 * the centered row opens that year. Tapping any other row first scrolls that row into the center
 * with a coroutine from the composition scope, so a second tap is needed to open it. Dismissing
 * the dialog calls onDismiss.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch
import kotlin.math.abs

@Composable
fun BillboardYearWheel(
    onDismiss: () -> Unit,
    selectedYear: Int,
    onOpen: (Int) -> Unit
) {
    // Holds 68 years, and list index i is year 1959 + i; remember keeps the same list across
    // recompositions.
    val years = remember { (1959..2026).toList() }
    // Clamping keeps an out-of-range selectedYear on a real row; for example, 2030 becomes index
    // 67 (2026).
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = (selectedYear.coerceIn(1959, 2026) - 1959)
    )
    // Makes a fling settle on a row instead of stopping between rows.
    val flingBehavior = rememberSnapFlingBehavior(listState)
    val scope = rememberCoroutineScope()

    // Year of the row closest to the middle of the viewport
    val centeredYear by remember {
        // derivedStateOf reads the layout on every scroll, but readers recompose only when the
        // computed year actually changes.
        derivedStateOf {
            val layout = listState.layoutInfo
            // The center is measured in pixels on the same axis as each item's offset.
            val center = (layout.viewportStartOffset + layout.viewportEndOffset) / 2
            // Each visible row's midpoint is compared with the center, and on a tie the first row
            // in the list wins.
            val centered = layout.visibleItemsInfo.minByOrNull { item ->
                abs((item.offset + item.size / 2) - center)
            }
            // If no row is visible yet, for example before the first layout, the clamped
            // selectedYear is used instead.
            centered?.let { (it.index + 1959).coerceIn(1959, 2026) } ?: selectedYear.coerceIn(1959, 2026)
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .width(156.dp)
                .background(Color(0xFF121417), RoundedCornerShape(12.dp))
                .padding(horizontal = 8.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "BILLBOARD\nTOP 100",
                color = Color.White,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))

            // A row at scroll offset zero sits just below the 110dp top padding, so its 44dp
            // height spans 110 to 154dp. Its midpoint of 132dp is half of the 264dp height. This
            // lets the first and last years reach the center.
            LazyColumn(
                state = listState,
                flingBehavior = flingBehavior,
                contentPadding = PaddingValues(vertical = 110.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .width(100.dp)
                    .height(264.dp)
                    .background(Color.White, RoundedCornerShape(8.dp))
                    .border(0.8.dp, Color.Black.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
            ) {
                // Keying rows by year keeps each row's identity stable as rows scroll in and out.
                items(years, key = { it }) { year ->
                    val distance = abs(year - centeredYear)
                    // For example, with 1990 centered, row 1992 is at distance 2 and gets alpha
                    // 0.68 and size 18sp.
                    val alpha = when (distance) {
                        0 -> 1.0f
                        1 -> 0.82f
                        2 -> 0.68f
                        else -> 0.52f
                    }
                    val size = when (distance) {
                        0 -> 30.sp
                        1 -> 23.sp
                        else -> 18.sp
                    }
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp)
                            .then(
                                if (distance == 0) Modifier.border(1.dp, Color.Black.copy(alpha = 0.65f), RoundedCornerShape(3.dp)) else Modifier
                            )
                            .clickable {
                                // Only the centered row calls onOpen. Any other row scrolls to
                                // index year - 1959, which the padding places in the center.
                                if (year == centeredYear) onOpen(year) else scope.launch { listState.animateScrollToItem(year - 1959) }
                            }
                    ) {
                        Text(
                            text = year.toString(),
                            color = Color.Black.copy(alpha = alpha),
                            fontSize = size,
                            fontWeight = if (distance == 0) FontWeight.SemiBold else FontWeight.Normal,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }

            Spacer(Modifier.height(5.dp))
            Text(
                text = "SPIN · STOP · TAP YEAR",
                color = Color.White.copy(alpha = 0.65f),
                fontSize = 10.sp
            )
        }
    }
}
