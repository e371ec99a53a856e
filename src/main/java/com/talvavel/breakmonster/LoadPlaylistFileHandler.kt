package com.talvavel.breakmonster

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Holds the captured values of the playlist-file picker result and loads the chosen file.
class LoadPlaylistFileHandler(
    @JvmField val scope: CoroutineScope,
    @JvmField val context: Context,
    @JvmField val playlists: BreakPlaylistStore,
    @JvmField val model: BreakMonsterModel,
    @JvmField val importBusy: MutableState<Boolean>,
    @JvmField val importCatalogProgress: MutableState<BundledCatalogProgress?>,
    @JvmField val currentPlaylist: MutableIntState,
    @JvmField val page: MutableState<String>,
    @JvmField val notice: MutableState<String?>
) : (Uri) -> Unit {

    override fun invoke(uri: Uri) {
        // The Uri goes second, after the context, in loadPlaylistFile's parameter order.
        scope.launch {
            loadPlaylistFile(context, uri, playlists, model, importBusy, importCatalogProgress, currentPlaylist, page, notice)
        }
    }
}
