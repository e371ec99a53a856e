package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Cloud takes precedence when non-null; otherwise localArchive is required. A null selectedIds
 * means a full restore.
 */
internal suspend fun restorePlaylistBackup(
    localArchive: PlaylistBackup.Archive?,
    cloud: TeraLibraryItem?,
    context: Context,
    selectedIds: Set<String>?,
    store: BreakPlaylistStore,
    onRestored: () -> Unit,
    backupWorkCount: State<(BundledCatalogProgress?) -> Unit>,
    backupWorkProgress: State<(Float?) -> Unit>,
    backupBusy: MutableState<Boolean>
) {
    // prepared and archiveFile live outside the try block so the cleanup below
    // also runs when this coroutine is cancelled at any suspension point
    // (file download, archive open, or extraction).
    val prepared = Ref.ObjectRef<PlaylistBackup.Prepared?>()
    // For cloud restores the archive is downloaded to a temp file; the
    // archive file is cleaned up in the finally block.
    val archiveFile = Ref.ObjectRef<File?>().apply { element = localArchive?.file }
    // Once the store has taken the prepared data it is no longer discarded.
    var restored = false
    try {
        backupWorkCount.value(null)
        backupWorkProgress.value(null)
        val archive = if (cloud == null) {
            // Throws IllegalArgumentException when both sources are null, which is reported below
            // as a load failure.
            requireNotNull(localArchive)
        } else {
            val file = File.createTempFile("cloud_playlist_", ".zip", context.cacheDir)
            // Set before downloading, so the finally block deletes the temp file even if the
            // download fails.
            archiveFile.element = file
            TeraLibraryApi.downloadZip(cloud.key, file) { p ->
                backupWorkProgress.value(p * 0.25f)
            }
            try {
                withContext(Dispatchers.IO) { archiveDownload(file) }
            } catch (_: PlaylistBackup.UnsupportedFormat) {
                // Unsupported layout: download again with the alternate flag
                // set and open the result.
                backupWorkProgress.value(null)
                // Overwrites the same temp file, so only one download is left to delete.
                TeraLibraryApi.downloadZip(cloud.key, file, true) { p ->
                    backupWorkProgress.value(p * 0.25f)
                }
                withContext(Dispatchers.IO) { file.inspectDownload() }
            }
        }
        // Cloud restores take every playlist in the snapshot.
        val ids = if (cloud == null) selectedIds else {
            // Duplicate ids collapse into one. An empty array gives an empty set, not null, so it
            // takes the selective path.
            val playlists = archive.snapshot.getJSONArray("playlists")
            (0 until playlists.length()).map { index ->
                playlists.getJSONObject(index).getString("id")
            }.toSet()
        }
        // Cloud downloads fill the first 25% of the bar; extraction fills the rest.
        val ready = PlaylistBackup.readArchive(
            context,
            archive,
            ids,
            { p ->
                backupWorkProgress.value(
                    if (cloud != null) 0.25f + p * 0.75f else p
                )
            },
            { pt -> backupWorkCount.value(pt) },
            // 32 GiB for local archives, 512 MiB for cloud archives
            if (cloud == null) 34_359_738_368L else 536_870_912L
        ).also { prepared.element = it }
        // A single cloud playlist is restored under the cloud item's name.
        if (ids == null) {
            // Playback stops only for a full restore, which replaces the whole store.
            BreakPlaybackService.stop(context)
            store.restoreBackup(ready.snapshot)
        } else {
            if (cloud != null && ids.size == 1) {
                ready.snapshot.getJSONArray("playlists")
                    .getJSONObject(0)
                    .put("name", cloud.name)
            }
            store.restoreSelectedBackup(ready.snapshot, ids)
        }
        // Set right after the store takes the data, so a later failure never discards what is
        // already restored.
        restored = true
        backupWorkProgress.value(1f)
        onRestored()
        showPlaylistBackupMessage(context, if (ids == null) "ALL RESTORED" else "${ids.size} PLAYLISTS RESTORED")
    } catch (failure: Exception) {
        if (!restored) {
            withContext(NonCancellable + Dispatchers.IO) {
                prepared.deletePreparedDirectory()
            }
        }
        // Rethrown after cleanup so cancellation shows no failure message.
        if (failure is CancellationException) throw failure
        showPlaylistBackupMessage(context, "LOAD FAILED: ${failure.message}")
    } finally {
        // NonCancellable: when the user backs out mid-load this coroutine is
        // already cancelled, and the suspending cleanup below would otherwise
        // be skipped.
        withContext(NonCancellable + Dispatchers.IO) {
            // For local restores this is the local archive's own file.
            archiveFile.deleteBackupFile()
        }
        // Runs on success, failure and cancellation alike.
        backupBusy.value = false
        backupWorkProgress.value(null)
        backupWorkCount.value(null)
    }
}
