/*
 * Renders a CANCEL popup button whose click only sets the shared replace-confirmation flag back to
 * false, restoring nothing.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Dismiss the replace confirmation. */
@Composable
fun PlaylistBackupCancelReplaceButton(replaceConfirm: MutableState<Boolean>) {
    TeraPopupButton(
        label = "CANCEL",
        onClick = { replaceConfirm.value = false }
    )
}
