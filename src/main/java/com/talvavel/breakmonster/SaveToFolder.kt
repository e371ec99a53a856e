/*
 * Creates a new ZIP file in a user-picked document-tree folder and writes a playlist backup
 * snapshot into it through PlaylistBackup.write, reporting progress and counts through callbacks
 * held in State. Folder checks and file creation run on the IO dispatcher. Any exception deletes
 * the created file, shows a failure message, and reopens the name prompt on a name clash. The busy
 * flag and both callbacks are reset in finally, whatever the outcome.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.documentfile.provider.DocumentFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun saveToFolder(
    context: Context,
    snapshot: JSONObject,
    counts: State<(BundledCatalogProgress?) -> Unit>,
    backupBusy: MutableState<Boolean>,
    progress: State<(Float?) -> Unit>,
    uri: Uri,
    filename: String,
    saveNameOpen: MutableState<Boolean>
) {
    // Passing null clears any counts and progress left from an earlier run before the new save
    // starts.
    counts.value(null)
    backupBusy.value = true
    progress.value(null)
    var file: DocumentFile? = null

    try {
        file = withContext(Dispatchers.IO) {
            val folder = DocumentFile.fromTreeUri(context, uri)
                ?: error("Select a valid backup folder")

            if (!folder.isDirectory || !folder.canWrite()) {
                error("Backup folder is not writable")
            }

            folder.findFile(filename)?.let {
                error("$filename already exists. Enter a different name.")
            }
            folder.createFile("application/zip", filename)
                ?: error("Cannot create ZIP in this folder")
        }
        PlaylistBackup.write(context, file.uri, snapshot, { ratio -> progress.value(ratio) }) { count ->
            counts.value(count)
        }
        context.showMessage("SAVED: ${file.name}")
    } catch (e: Exception) {
        // Remove the partly written file, even when the coroutine was cancelled
        withContext(NonCancellable + Dispatchers.IO) {
            // file stays null when the failure came before creation, so nothing is deleted, and
            // runCatching keeps a failed delete from skipping the message.
            runCatching { file?.delete() }
        }
        context.showMessage("SAVE FAILED: ${e.message}")
        if (e.message?.contains("already exists") == true) {
            saveNameOpen.value = true
        }
    } finally {
        backupBusy.value = false
        progress.value(null)
        counts.value(null)
    }
}
