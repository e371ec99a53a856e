/*
 * Starts a restore from a cloud library item instead of a local archive, clearing any pending
 * local archive first.
 */
package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/** A pending cloud backup is restored.  Discards any pending local archive first. */
fun restoreCloudBackup(
    cloudBackup: TeraLibraryItem?,
    onCloudBackupConsumed: () -> Unit,
    scope: CoroutineScope,
    pendingArchive: MutableState<PlaylistBackup.Archive?>,
    replaceConfirm: MutableState<Boolean>,
    backupBusy: MutableState<Boolean>,
    context: Context,
    store: BreakPlaylistStore,
    onRestored: () -> Unit,
    counts: State<(BundledCatalogProgress) -> Unit>,
    progress: State<(Float) -> Unit>
) {
    // A null cloud backup means nothing is pending, so return before touching any state or calling
    // the consumed callback.
    val item = cloudBackup ?: return
    // Discarding first stops a stale local archive or replace confirmation from staying alongside
    // the cloud restore.
    discardArchive(scope, pendingArchive, replaceConfirm)
    // Archive and selection are both null here, and the cloud item goes as the last argument
    // instead.
    restore(
        scope, backupBusy, pendingArchive, replaceConfirm, context, store, onRestored,
        counts, progress, null, null, item
    )
    // Runs only when an item was present, after restore has been called.
    onCloudBackupConsumed()
}
