/*
 * Draws the grid cell that starts playlist creation: a box whose rail styling follows its press
 * state, with a centred label. The click is enabled or disabled from the shared state holders on
 * each recomposition.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The tablet flag changes the minimum height, padding and text size, while the three state holders
 * only gate the click.
 */
internal class PlaylistCreateItem(
    private val tablet: Boolean,
    private val onCreate: () -> Unit,
    private val selected: MutableState<Set<Int>>,
    private val mergeArmed: MutableState<Boolean>,
    private val dragging: MutableState<Int?>
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        // The source is remembered so that press tracking survives recomposition and is shared
        // between clickable and the pressed-state reader.
        val source = remember { MutableInteractionSource() }
        val pressed = source.collectIsPressedAsState()
        // The minimum height is 76 dp on tablets and 48 dp otherwise, and indication is null, so a
        // press shows only through the pressed flag given to teraRails.
        Box(
            Modifier.fillMaxWidth()
                .heightIn(min = if (tablet) 76.dp else 48.dp)
                .teraRails(
                    pressed = isPressed(pressed),
                    fillTint = teraSlimPlaylist
                )
                .clickable(
                    interactionSource = source,
                    indication = null,
                    // Creating is blocked while selecting, merging or dragging playlists
                    enabled = selected.value.isEmpty() && !mergeArmed.value && dragging.value == null,
                    onClick = { onCreate() }
                )
                .padding(horizontal = if (tablet) 12.dp else 8.dp, vertical = if (tablet) 10.dp else 4.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                AppLanguage.text("＋ ADD NEW PL"),
                color = Color(0xFFFFD76A),
                fontSize = if (tablet) 18.sp else 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * The State is read during composition, so the box recomposes when the press changes.
     */
    private fun isPressed(state: State<Boolean>) = state.value
}
