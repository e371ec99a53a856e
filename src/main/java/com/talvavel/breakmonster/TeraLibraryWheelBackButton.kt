/*
 * Back control for the library wheel's rename form: pressing it sets the shared renaming flag to
 * false, which closes that form.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TeraLibraryWheelBackButton(private val renaming: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TeraRailButton(
            label = "BACK 🔺",

            onClick = {
                renaming.value = false
            }
        )
    }
}
