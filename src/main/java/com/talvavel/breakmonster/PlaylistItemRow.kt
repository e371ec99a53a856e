/*
 * Draws one row of the archive chooser for a lazy-list index, showing the label from items. The
 * class holds the shared states and callbacks, and invoke is called once per item with its index.
 * A click clears archiveChooserOpen and then launches loadArchive in coroutineScope, passing along
 * the restore and replace states so it can update them. counts and progress are State holders of
 * callbacks, and they are unwrapped only when the job starts.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.net.Uri

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One tappable row per saved backup archive; tapping it loads that archive.
 */
class PlaylistItemRow(
    private val items: List<Pair<String, Uri>>,
    private val coroutineScope: CoroutineScope,
    private val counts: State<(BundledCatalogProgress?) -> kotlin.Unit>,
    private val backupBusy: MutableState<Boolean>,
    private val progress: State<(Float?) -> kotlin.Unit>,
    private val context: Context,
    private val archiveChooserOpen: MutableState<Boolean>,
    private val restoreSelected: MutableState<Set<String>?>,
    private val pendingArchive: MutableState<PlaylistBackup.Archive?>,
    private val replaceConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or the lookup throws.
        val pair = items[index]
        val (label, uri) = pair
        // heightIn gives the row a 52dp minimum height, and a taller label can still grow it.
        val rowModifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
        // The lambda is rebuilt only when one of these keys changes, for example a different uri
        // for this row.
        val onClick: () -> kotlin.Unit = remember(coroutineScope, counts, backupBusy, progress, context, uri) {
            {
                // The chooser closes and the archive loads in the background.
                archiveChooserOpen.value = false
                coroutineScope.launch {
                    // counts.value and progress.value are read when this job starts, so
                    // loadArchive gets the callbacks current at that moment. backupBusy is passed
                    // as a setter lambda rather than as the state itself.
                    loadArchive(
                        context,
                        uri,
                        counts.value,
                        { backupBusy.value = it },
                        progress.value,
                        restoreSelected,
                        coroutineScope,
                        pendingArchive,
                        replaceConfirm
                    )
                }
            }
        }
        Row(
            modifier = rowModifier.clickable(onClick = onClick),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                fontSize = 17.sp,
            )
        }
    }
}
