/*
 * Shows the Compose dialogs for saving chosen playlists to a backup zip in a folder the user
 * picks, and for restoring playlists from such a zip. Saving runs from the main dialog to the
 * file-name dialog, then to writeToFolder, passing through the system folder picker first when no
 * folder is stored yet. Loading runs from chooseInAppFile to either the in-folder zip list or the
 * system file picker, then to previewArchive, the archive review dialog, an optional whole-replace
 * confirmation, and finally restore. The shared busy flag hides the main dialog and blocks a
 * second restore while work runs. The opened archive in pendingArchive belongs to this code and is
 * deleted when it is discarded or the composable leaves. A null selection means "all playlists"
 * everywhere.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.documentfile.provider.DocumentFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Renders nothing until open is true, item is set, or a load is requested. The caller owns busy
 * and sees it set while any save, open or restore runs. selected preselects playlists by their
 * integer index. loading skips the main dialog and goes straight to choosing a file. A non-null
 * item is restored at once. Progress callbacks are forwarded from the IO work.
 */
@Composable
fun PlaylistBackupDialogs(
    store: BreakPlaylistStore,
    open: Boolean,
    busy: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onRestored: () -> Unit,
    onProgress: (Float) -> Unit = {},
    onCatalogProgress: (BundledCatalogProgress) -> Unit = {},
    selected: Set<Int>? = null,
    loading: Boolean = false,
    item: TeraLibraryItem? = null,
    onItemDone: () -> Unit = {}
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Keeps the chosen backup folder tree URI under the key "uri", so it outlives this composable
    // and the process.
    val preferences = remember(context) {
        context.getSharedPreferences("teraphon_backup_folder", Context.MODE_PRIVATE)
    }
    // Holds the playlist ids to save as strings, or null for all of them. It is reset from
    // selected each time the dialog opens.
    val selectedIds = remember { mutableStateOf<Set<String>?>(null) }

    // Preselect the playlists the caller passed in whenever the dialog opens.
    LaunchedEffect(open, selected) { syncSaveSelection(open, selected, selectedIds) }

    // Holds the ids chosen in the archive review dialog. Null means the "All" row is checked.
    val archiveSelectedIds = remember { mutableStateOf<Set<String>?>(null) }
    val showSaveName = remember { mutableStateOf(false) }
    val backupFileName = remember { mutableStateOf("") }
    // pendingSnapshot and pendingFolderName carry a save across the folder picker round trip when
    // no folder is stored yet.
    val pendingSnapshot = remember { mutableStateOf<JSONObject?>(null) }
    val pendingFolderName = remember { mutableStateOf<String?>(null) }
    val pendingArchive = remember { mutableStateOf<PlaylistBackup.Archive?>(null) }
    val confirmRestoreAll = remember { mutableStateOf(false) }
    // Mirrors the stored folder URI so that writing a new folder updates the UI without reading
    // the preferences again.
    val folderUriText = remember { mutableStateOf(preferences.getString("uri", null)) }
    val pickerOpen = remember { mutableStateOf(false) }
    val pickerItems = remember { mutableStateOf<List<Pair<String, Uri>>>(emptyList()) }
    val loadPicking = remember { mutableStateOf(false) }
    // The IO calls run longer than one composition, so they read these wrappers to always reach
    // the callbacks the caller passed most recently.
    val latestProgress = rememberUpdatedState(onProgress)
    val latestCatalogProgress = rememberUpdatedState(onCatalogProgress)

    fun showToast(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }

    // Closes the review or confirmation flow and deletes the opened archive off the main thread.
    // The field is cleared first so the dialogs disappear at once.
    fun discardPending() {
        val archive = pendingArchive.value
        pendingArchive.value = null
        confirmRestoreAll.value = false
        archive?.let { value -> coroutineScope.launch(Dispatchers.IO) { value.deleteArchiveFile() } }
    }

    fun restore(
        selectedArchive: PlaylistBackup.Archive?,
        ids: Set<String>?,
        onlyItem: TeraLibraryItem? = null
    ) {
        // Ignores the request while other work is running, so taps during a restore cannot start a
        // second one. The dialogs are closed before the work begins.
        if (busy.value) return
        pendingArchive.value = null
        confirmRestoreAll.value = false
        busy.value = true
        coroutineScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // selectedArchive is null when only a library item is restored. A null ids set
                    // is passed through unchanged from the whole-replace confirmation.
                    // restorePlaylistBackup reports success or failure itself and calls onRestored
                    // only on success; the finally block always clears busy.
                    restorePlaylistBackup(
                        selectedArchive, onlyItem, context, ids, store, onRestored,
                        mutableStateOf({ value: BundledCatalogProgress? -> value?.let { latestCatalogProgress.value(it) } }),
                        mutableStateOf({ value: Float? -> value?.let { latestProgress.value(it) } }),
                        busy
                    )
                }
            } catch (error: Exception) {
                showToast(error.message.orEmpty())
            } finally {
                busy.value = false
            }
        }
    }

    // Closes the name dialog and writes the snapshot into the folder tree uri under the file name
    // TeraBackupNaming makes of the typed name.
    fun writeToFolder(uri: Uri, snapshot: JSONObject, name: String) {
        coroutineScope.launch {
            showSaveName.value = false
            try {
                saveToFolder(context, snapshot, mutableStateOf({ value: BundledCatalogProgress? -> value?.let { latestCatalogProgress.value(it) } }),
                    busy, mutableStateOf({ value: Float? -> value?.let { latestProgress.value(it) } }), uri,
                    TeraBackupNaming.fileName(name) ?: error("NAME REQUIRED"), showSaveName)
            } catch (error: Exception) {
                showToast(error.message.orEmpty())
            }
        }
    }

    // Deletes an archive that is still open if the composable leaves composition while a review is showing.
    DisposableEffect(Unit) { PendingArchiveDisposable(pendingArchive) }

    // A library item restores straight away, without the selection dialogs.
    LaunchedEffect(item) {
        val value = item ?: return@LaunchedEffect
        // restore only launches a coroutine and returns, so onItemDone runs as soon as the restore
        // has started, not when it has finished.
        restoreCloudBackup(value, onItemDone, coroutineScope, pendingArchive, confirmRestoreAll, busy, context, store, onRestored, latestCatalogProgress, latestProgress)
    }

    // A null uri means the user cancelled. In that case nothing is stored, and the pending save
    // values below are still cleared.
    val saveFolderLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { uri: Uri? ->
        if (uri != null) {
            try {
                // The persisted read and write grant lets the stored URI keep working after the
                // app restarts. A failure here skips storing the folder.
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                preferences.edit().putString("uri", uri.toString()).apply()
                folderUriText.value = uri.toString()
                val snapshot = pendingSnapshot.value
                val name = pendingFolderName.value
                // Present only when the name dialog sent the user here because no folder was
                // stored yet, so the save continues into the newly picked folder.
                if (snapshot != null && name != null) {
                    writeToFolder(uri, snapshot, name)
                } else {
                    showToast("BACKUP FOLDER SELECTED")
                }
            } catch (error: Exception) {
                showToast("Cannot keep access to backup folder: ${error.message}")
            }
        }
        // Cleared on every result, whether picked, failed or cancelled, so a later plain folder
        // change never writes an old snapshot.
        pendingSnapshot.value = null
        pendingFolderName.value = null
    }

    // Opens the zip on the IO dispatcher and puts it into pendingArchive, which shows the review
    // dialog with "All" preselected and any earlier confirmation cleared.
    fun previewArchive(uri: Uri) {
        pickerOpen.value = false
        coroutineScope.launch {
            busy.value = true
            try {
                val archive = withContext(Dispatchers.IO) {
                    PlaylistBackup.prepareArchive(context, uri)
                }
                archiveSelectedIds.value = null
                confirmRestoreAll.value = false
                pendingArchive.value = archive
            } catch (error: Exception) {
                showToast(error.message.orEmpty())
            } finally {
                busy.value = false
            }
        }
    }

    val loadFileLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        uri?.let(::previewArchive)
    }

    // Closes the main dialog first. With no stored folder it opens the system file picker for zip
    // or generic binary files. Otherwise it shows the in-folder list while that folder is scanned.
    fun chooseInAppFile() {
        onDismiss()
        val savedFolder = folderUriText.value
        if (savedFolder == null) {
            loadFileLauncher.launch(arrayOf("application/zip", "application/octet-stream"))
        } else {
            pickerOpen.value = true
            loadPicking.value = true
            coroutineScope.launch {
                pickerItems.value = withContext(Dispatchers.IO) {
                    try {
                        // Keeps only files whose name ends in ".zip", in any letter case, paired
                        // with their URIs. If the folder is unreadable, or listing it throws, the
                        // result is an empty list and the "not found" text appears.
                        DocumentFile.fromTreeUri(context, Uri.parse(savedFolder))
                            ?.listFiles()
                            .orEmpty()
                            .filter { file -> file.name.orEmpty().endsWith(".zip", ignoreCase = true) }
                            .map { file -> file.name.orEmpty() to file.uri }
                    } catch (error: Exception) {
                        emptyList()
                    }
                }
                // Clears the loading marker so the picker can tell an empty folder apart from a
                // scan that is still running.
                loadPicking.value = false
            }
        }
    }

    LaunchedEffect(open, loading) {
        // In load mode, opening goes straight to choosing a file and the main dialog is never
        // shown.
        if (open && loading) {
            chooseInAppFile()
        }
    }

    if (open && !busy.value && !loading) {
        // Ids are the store indices as strings, matching the format used for selectedIds and for
        // the preselection above.
        val availableLabels = store.availableIndices().map { index ->
            index.toString() to store.displayName(index)
        }
        TeraPopup(
            onDismissRequest = onDismiss,
            title = { Text(AppLanguage.text("BACKUP")) },
            text = {
                Column {
                    Text(AppLanguage.text("SELECT PLAYLISTS"))
                    Text(folderUriText.value ?: AppLanguage.text("NO BACKUP FOLDER"))
                    TeraBackupChoicesList(
                        choices = availableLabels,
                        selected = selectedIds.value,
                        onSelectedChange = { selectedIds.value = it }
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        backupFileName.value = ""
                        showSaveName.value = true
                        onDismiss()
                    },
                    enabled = selectedIds.value?.isNotEmpty() != false
                ) { Text(AppLanguage.text("SAVE")) }
            },
            dismissButton = {
                Row {
                    TextButton(onClick = { chooseInAppFile() }) { Text(AppLanguage.text("HHH")) }
                    TextButton(
                        onClick = {
                            onDismiss()
                            saveFolderLauncher.launch(null)
                        }
                    ) { Text(AppLanguage.text("BACKUP FOLDER")) }
                }
            }
        )
    }

    if (showSaveName.value) {
        TeraPopup(
            onDismissRequest = { showSaveName.value = false },
            title = { Text(AppLanguage.text("SAVE")) },
            text = {
                OutlinedTextField(
                    value = backupFileName.value,
                    onValueChange = { backupFileName.value = it },
                    singleLine = true,
                    label = { Text(AppLanguage.text("FILE NAME")) }
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showSaveName.value = false
                        val snapshot = store.backupSnapshot(selectedIds.value?.map(String::toInt)?.toSet())
                        val name = backupFileName.value.trim()
                        val folder = folderUriText.value
                        if (folder != null) {
                            writeToFolder(Uri.parse(folder), snapshot, name)
                        } else {
                            pendingSnapshot.value = snapshot
                            pendingFolderName.value = name
                            saveFolderLauncher.launch(null)
                        }
                    }
                ) { Text(AppLanguage.text("SAVE")) }
            },
            dismissButton = {
                TextButton(onClick = { showSaveName.value = false }) { Text(AppLanguage.text("CANCEL")) }
            }
        )
    }

    if (pickerOpen.value) {
        TeraPopup(
            onDismissRequest = { pickerOpen.value = false },
            title = { Text(AppLanguage.text("LOAD FILE")) },
            text = {
                if (pickerItems.value.isEmpty()) {
                    // While the scan runs the list is still empty, so the loading marker decides
                    // between a placeholder and the "not found" message.
                    Text(if (loadPicking.value) "..." else AppLanguage.text("NOT FOUND BACKUP ZIP FILE"))
                } else {
                    TeraProfessionalDropdown(
                        label = AppLanguage.text("HHH"),
                        selectedLabel = pickerItems.value.first().first,
                        options = pickerItems.value.map { it.first },
                        onSelected = { label ->
                            pickerItems.value.firstOrNull { it.first == label }?.second?.let(::previewArchive)
                        },
                        helpText = AppLanguage.text("THE SELECTED ZIP FILE IS CHECKED IN THE APPLICATION MEMORY")
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        pickerOpen.value = false
                        loadFileLauncher.launch(arrayOf("application/zip", "application/octet-stream"))
                    }
                ) { Text(AppLanguage.text("OTHER FILE")) }
            },
            dismissButton = {
                TextButton(onClick = { pickerOpen.value = false }) { Text(AppLanguage.text("CANCEL")) }
            }
        )
    }

    val archive = pendingArchive.value
    if (!confirmRestoreAll.value && archive != null) {
        // Reads the id and name of every playlist in the archive snapshot to list them for
        // choosing.
        val playlists = archive.snapshot.getJSONArray("playlists")
        val names = (0 until playlists.length()).map { index ->
            val playlist = playlists.getJSONObject(index)
            playlist.getString("id") to playlist.getString("name")
        }
        // A snapshot with no "scope" field counts as a full backup.
        val includesAll = archive.snapshot.optString("scope", "all") == "all"
        TeraPopup(
            onDismissRequest = { discardPending() },
            title = { Text(AppLanguage.text("BACKUP RESTORE CHECK OPENED")) },
            text = {
                Column {
                    if (includesAll) {
                        Text(AppLanguage.text("FULL BACKUP"))
                    }
                    TeraBackupChoicesList(
                        choices = names,
                        selected = archiveSelectedIds.value,
                        onSelectedChange = { archiveSelectedIds.value = it }
                    )
                }
            },
            confirmButton = {
                PlaylistBackupLoadButton(includesAll, busy, coroutineScope, latestCatalogProgress, latestProgress, context, store,
                    onRestored, names, pendingArchive, archiveSelectedIds, confirmRestoreAll)
            },
            dismissButton = { PlaylistBackupCancelButton(coroutineScope, pendingArchive, confirmRestoreAll) }
        )
    }

    // Covers the review dialog, which hides while confirmRestoreAll is true. Cancelling returns to
    // the review dialog with the archive still open.
    if (confirmRestoreAll.value && pendingArchive.value != null) {
        TeraPopup(
            onDismissRequest = { confirmRestoreAll.value = false },
            title = { Text(AppLanguage.text("RESTORE")) },
            text = { Text(AppLanguage.text("ALL PLAYLISTS WILL BE REPLACED")) },
            confirmButton = {
                PlaylistBackupReplaceAllButton(busy, coroutineScope, latestCatalogProgress, latestProgress, context, store,
                    onRestored, pendingArchive, confirmRestoreAll)
            },
            dismissButton = { PlaylistBackupCancelReplaceButton(confirmRestoreAll) }
        )
    }
}

/**
 * Shows a checklist in which null means "All". Each id is used as a lazy list key, so ids must be
 * unique, because LazyColumn rejects repeated keys.
 */
@Composable
private fun TeraBackupChoicesList(
    choices: List<Pair<String, String>>,
    selected: Set<String>?,
    onSelectedChange: (Set<String>?) -> Unit
) {
    // Tapping the row or its box always sets null. It never clears the selection, so "All" cannot
    // be unchecked directly.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .clickable { onSelectedChange(null) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = selected == null, onCheckedChange = { onSelectedChange(null) })
        Text(AppLanguage.text("ALL"), fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
        items(
            count = choices.size,
            key = { index -> choices[index].first }
        ) { index ->
            val id = choices[index].first

            // Moving from "All" to one choice starts a set holding only that id, and later taps
            // add or remove ids. For example, null, then tapping "3", gives {"3"}. Tapping "3"
            // again gives an empty set, not null.
            fun toggle(value: String) {
                onSelectedChange(
                    if (selected == null) setOf(value)
                    else if (value in selected) selected - value
                    else selected + value
                )
            }

            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp)
                    .clickable { toggle(id) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // No single box is ticked while "All" is active, even though every playlist is
                // included.
                Checkbox(
                    checked = selected != null && id in selected,
                    onCheckedChange = { toggle(id) }
                )
                Text(choices[index].second, fontSize = 18.sp)
            }
        }
    }
}
