/*
 * Renders a REPLACE ALL popup button that restores the pending archive as a whole after the user
 * has been asked to confirm. It takes the same busy, archive and confirmation states as the LOAD
 * button and passes them all on to restore.
 */
package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/** Replace everything anyway -> restore the whole file. */
@Composable
fun PlaylistBackupReplaceAllButton(
    backupBusy: MutableState<Boolean>,
    scope: CoroutineScope,
    counts: State<(BundledCatalogProgress) -> Unit>,
    progress: State<(Float) -> Unit>,
    context: Context,
    store: BreakPlaylistStore,
    onRestored: () -> Unit,
    pendingArchive: MutableState<PlaylistBackup.Archive?>,
    replaceConfirm: MutableState<Boolean>
) {
    // Passing null as the selection, where LOAD passes a set of keys, restores the whole archive.
    // A click with no pending archive does nothing.
    TeraPopupButton(
        label = "REPLACE ALL",
        onClick = {
            pendingArchive.value?.let { archive ->
                restore(
                    scope, backupBusy, pendingArchive, replaceConfirm, context, store,
                    onRestored, counts, progress, archive, null
                )
            }
        }
    )
}
