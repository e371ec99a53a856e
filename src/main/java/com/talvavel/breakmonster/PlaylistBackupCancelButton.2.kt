package com.talvavel.breakmonster

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Restores nothing; passes the pending archive and confirmation state to discardArchive.
 */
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
