/*
 * Prepares an archive from a URI and hands it to the pending state, reporting busy and progress
 * through the callbacks. A reference cell tracks the archive until the pending state takes it. The
 * finally block therefore deletes the file only when a failure or cancellation came first.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun loadArchive(
    context: Context,
    uri: Uri,
    setCounts: (BundledCatalogProgress?) -> Unit,
    setBackupBusy: (Boolean) -> Unit,
    setProgress: (Float?) -> Unit,
    restoreSelected: MutableState<Set<String>?>,
    scope: CoroutineScope,
    pendingArchive: MutableState<PlaylistBackup.Archive?>,
    replaceConfirm: MutableState<Boolean>,
) {
    setCounts(null)
    setBackupBusy(true)
    setProgress(null)
    val loaded = Ref.ObjectRef<PlaylistBackup.Archive?>()
    try {
        try {
            val archive = PlaylistBackup.prepareArchive(context, uri)
            loaded.element = archive
            restoreSelected.value = null
            discardArchive(scope, pendingArchive, replaceConfirm)
            pendingArchive.value = archive
            // The pending state now owns the archive, so the cleanup below must not delete it.
            loaded.element = null
        } catch (e: Exception) {
            // Failures are shown to the user instead of rethrown. CancellationException is also an
            // Exception, so it is caught here as well.
            message(context, "CANNOT READ ZIP: ${e.message}")
        }
    } finally {
        // NonCancellable lets the deletion finish on the IO dispatcher even after the caller's
        // coroutine is cancelled.
        withContext(NonCancellable + Dispatchers.IO) { loaded.deleteLoadedArchive() }
        setBackupBusy(false)
        setProgress(null)
        setCounts(null)
    }
}
