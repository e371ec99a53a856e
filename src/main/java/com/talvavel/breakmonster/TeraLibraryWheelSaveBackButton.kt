/*
 * Renders a back button that sets saveSource to null, dropping the playlist chosen for saving.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TeraLibraryWheelSaveBackButton(
    private val saveSource: MutableState<Int?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {

                    TeraRailButton("BACK \uD83D\uDD3A", { saveSource.value = null })

    }
}
