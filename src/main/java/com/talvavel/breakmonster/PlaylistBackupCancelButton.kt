/*
 * Provides two CANCEL popup buttons. The class form closes the save-name popup by clearing
 * saveNameOpen. The function form hands its scope and states to discardArchive.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class PlaylistBackupCancelButton(
    private val saveNameOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // remember keeps the same lambda across recompositions, bound to the saveNameOpen given at
        // construction.
        val onCancel = remember {
            {
                saveNameOpen.value = false
            }
        }
        TeraPopupButton("CANCEL", onCancel)
    }
}

@Composable
fun PlaylistBackupCancelButton(
    scope: CoroutineScope,
    pendingArchive: MutableState<PlaylistBackup.Archive?>,
    replaceConfirm: MutableState<Boolean>
) {
    TeraPopupButton(
        label = "CANCEL",
        onClick = { discardArchive(scope, pendingArchive, replaceConfirm) }
    )
}
