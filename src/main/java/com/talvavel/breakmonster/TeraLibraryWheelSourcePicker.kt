/*
 * Lists the user's non-empty playlists as buttons so one can be picked for saving. Picking one
 * writes its index into saveSource, prefills saveName with the playlist's current name and sets
 * selectSource to false.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class TeraLibraryWheelSourcePicker(
    private val store: BreakPlaylistStore,
    private val saveSource: MutableState<Int?>,
    private val saveName: MutableState<String>,
    private val selectSource: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {

                // Only user playlist tabs with at least one entry qualify; for example, indices 2
                // and 4 with list 4 empty yield just 2.
                val sources = store.userPlaylistTabIndices().filter { store.lists[it].isNotEmpty() }
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // With no qualifying playlist the column shows only this message, because the
                    // forEach below draws nothing.
                    if (sources.isEmpty()) {
                        Text(AppLanguage.text("No personal playlists to upload"), color = Color.White)
                    }
                    sources.forEach { index ->
                        TeraRailButton(
                            label = store.names[index].value,
                            modifier = Modifier.fillMaxWidth(),
                            minHeight = 45.dp,
                            onClick = {
                            saveSource.value = index
                            saveName.value = store.names[index].value
                            selectSource.value = false
                        })
                    }
                }

    }
}
