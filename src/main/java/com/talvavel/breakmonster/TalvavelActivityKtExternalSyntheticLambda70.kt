package com.talvavel.breakmonster

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Holds the captured values of the playlist-file picker result and loads the chosen file.
class TalvavelActivityKtExternalSyntheticLambda70(
    @JvmField val `f$0`: CoroutineScope,
    @JvmField val `f$1`: Context,
    @JvmField val `f$2`: BreakPlaylistStore,
    @JvmField val `f$3`: BreakMonsterModel,
    @JvmField val `f$4`: MutableState<Boolean>,
    @JvmField val `f$5`: MutableState<BundledCatalogProgress?>,
    @JvmField val `f$6`: MutableIntState,
    @JvmField val `f$7`: MutableState<String>,
    @JvmField val `f$8`: MutableState<String?>
) : (Uri) -> Unit {

    override fun invoke(uri: Uri) {
        // The Uri goes second, after the context, in loadPlaylistFile's parameter order.
        `f$0`.launch {
            loadPlaylistFile(`f$1`, uri, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`)
        }
    }
}
