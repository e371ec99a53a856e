/*
 * When the effect is disposed, deletes the file of the archive still pending, if there is one.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PendingArchiveDisposable(
    private val pendingArchive: MutableState<PlaylistBackup.Archive?>,
) : DisposableEffectResult {
    override fun dispose() {
        pendingArchive.value.deleteArchiveFile()
    }
}
