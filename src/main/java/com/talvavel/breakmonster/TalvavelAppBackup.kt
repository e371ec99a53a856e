package com.talvavel.breakmonster

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shows text as a long toast; callers on worker threads are posted to the main thread. */
fun Context.showMessage(text: String) {
    Handler(Looper.getMainLooper()).post { Toast.makeText(this, text, Toast.LENGTH_LONG).show() }
}

fun message(context: Context, text: String) = context.showMessage(text)

fun showPlaylistBackupMessage(context: Context, text: String) = context.showMessage(text)

/**
 * Closes the archive review and the replace confirmation; the archive file is deleted off the main
 * thread after the state is cleared.
 */
fun discardArchive(
    scope: CoroutineScope,
    pendingArchive: MutableState<PlaylistBackup.Archive?>,
    replaceConfirm: MutableState<Boolean>
) {
    val archive = pendingArchive.value
    pendingArchive.value = null
    replaceConfirm.value = false
    archive?.let { value -> scope.launch(Dispatchers.IO) { value.deleteArchiveFile() } }
}

/**
 * Restores archive (or the cloud item when archive is null); a null ids set replaces everything.
 * A second request while busy is ignored.
 */
fun restore(
    scope: CoroutineScope,
    backupBusy: MutableState<Boolean>,
    pendingArchive: MutableState<PlaylistBackup.Archive?>,
    replaceConfirm: MutableState<Boolean>,
    context: Context,
    store: BreakPlaylistStore,
    onRestored: () -> Unit,
    counts: State<(BundledCatalogProgress) -> Unit>,
    progress: State<(Float) -> Unit>,
    archive: PlaylistBackup.Archive?,
    ids: Set<String>?,
    item: TeraLibraryItem? = null
) {
    if (backupBusy.value) return
    // The restore owns the archive from here and deletes its file when done.
    pendingArchive.value = null
    replaceConfirm.value = false
    backupBusy.value = true
    scope.launch {
        restorePlaylistBackup(
            archive, item, context, ids, store, onRestored,
            mutableStateOf({ value: BundledCatalogProgress? -> value?.let { counts.value(it) } }),
            mutableStateOf({ value: Float? -> value?.let { progress.value(it) } }),
            backupBusy
        )
    }
}

/**
 * Saves the playlist behind a brakemonster://save-playlist?url=... link once: a link whose transfer
 * was saved before only says so. Returns the new playlist's index, or null when nothing was saved.
 */
suspend fun receiveCloudPlaylist(
    context: Context,
    playlists: BreakPlaylistStore,
    uri: Uri,
    notice: MutableState<String?>
): Int? {
    if (!TeraCloudProtocol.isTransfer(uri)) {
        notice.value = "Unknown playlist transfer source"
        return null
    }
    return try {
        val endpoint = CloudPlaylistTransfer.verifiedTransferUri(uri)
        val key = CloudPlaylistTransfer.transferKey(endpoint)
        if (CloudPlaylistTransfer.previouslySaved(context, key)) {
            notice.value = "PLAYLIST ALREADY SAVED"
            return null
        }
        val playlist = CloudPlaylistTransfer.fetch(endpoint)
        val entries = playlist.tracks.map { (title, url) ->
            BreakPlaylistEntry(title, url, true, sourceKind = "CLOUD_TRANSFER", videoId = url.substringAfter("v="))
        }
        val index = withContext(Dispatchers.Main) { playlists.createImported(playlist.title, entries) }
        CloudPlaylistTransfer.markSaved(context, key)
        notice.value = "SAVED ${entries.size} SONGS: ${playlist.title}"
        index
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        notice.value = e.message ?: "Playlist transfer failed"
        null
    }
}
