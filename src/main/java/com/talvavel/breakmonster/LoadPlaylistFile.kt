/*
 * Imports a user-picked playlist file and routes it by display name: M3U/M3U8 files go through
 * teraImportM3uPlaylist on the IO dispatcher, and anything else goes through teraImportZip.
 * Progress callbacks write into importCatalogProgress. A successful result selects a playlist and
 * switches the page to "PLAYLISTS". importBusy brackets the whole run.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPlaylistFile(
    context: Context,
    uri: Uri,
    playlists: BreakPlaylistStore,
    model: BreakMonsterModel,
    importBusy: MutableState<Boolean>,
    importCatalogProgress: MutableState<BundledCatalogProgress?>,
    currentPlaylist: MutableIntState,
    page: MutableState<String>,
    notice: MutableState<String?>
) {
    importBusy.value = true
    importCatalogProgress.value = null
    try {
        val display = withContext(Dispatchers.IO) {
            // A null cursor or one with no rows yields an empty name, which matches neither
            // extension and so falls through to the zip path.
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else ""
            } ?: ""
        }
        if (display.endsWith(".m3u", true) || display.endsWith(".m3u8", true)) {
            val index = withContext(Dispatchers.IO) {
                teraImportM3uPlaylist(context, uri, model.allMusicItems, playlists) { progress ->
                    importCatalogProgress.value = progress
                }
            }
            currentPlaylist.intValue = index
            page.value = "PLAYLISTS"
            return
        }
        val loadZip = teraImportZip(
            context = context,
            uri = uri,
            store = playlists,
            model = model,
            onLoading = { _, _ -> },
            onCatalog = { progress ->
                importCatalogProgress.value = progress
            }
        )
        notice.value = loadZip.message
        // The playlist is selected, activated in the store and the page switched only when the zip
        // import reports an index to open; otherwise only its message is shown.
        loadZip.openIndex?.let { index ->
            currentPlaylist.intValue = index
            playlists.activate(index)
            page.value = "PLAYLISTS"
        }
    } catch (e: Exception) {
        notice.value = "LOAD PL: ${e.message}"
    } finally {
        // Runs on success, early return and exception, so the busy flag is cleared on every exit.
        importBusy.value = false
    }
}
