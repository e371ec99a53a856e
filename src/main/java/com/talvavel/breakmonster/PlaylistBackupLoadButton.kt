package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope

/**
 * LOAD; disabled while an explicit selection is empty, and restores whatever is selected.
 */
@Composable
fun PlaylistBackupLoadButton(
    isWholeBackup: Boolean,
    backupBusy: MutableState<Boolean>,
    scope: CoroutineScope,
    counts: State<(BundledCatalogProgress) -> Unit>,
    progress: State<(Float) -> Unit>,
    context: Context,
    store: BreakPlaylistStore,
    onRestored: () -> Unit,
    choices: List<Pair<String, String>>,
    pendingArchive: MutableState<PlaylistBackup.Archive?>,
    restoreSelected: MutableState<Set<String>?>,
    replaceConfirm: MutableState<Boolean>
) {
    // Enabled when no selection has been made (null) or when an explicit selection is non-empty;
    // an empty set disables it. Without a pending archive a click does nothing. For a whole backup
    // with no selection, it raises the replace confirmation instead of restoring. Otherwise a null
    // selection becomes the set of every choice's first element.
    TeraPopupButton(
        label = "LOAD",
        onClick = {
            pendingArchive.value?.let { archive ->
                when {
                    // Whole backup with no selection made: ask for confirmation first.
                    restoreSelected.value == null && isWholeBackup -> replaceConfirm.value = true
                    // No selection made: restore every offered choice.
                    restoreSelected.value == null -> restore(
                        scope, backupBusy, pendingArchive, replaceConfirm, context, store,
                        onRestored, counts, progress, archive,
                        choices.map { it.first }.toSet()
                    )
                    // Explicit selection: restore only what is selected.
                    else -> restore(
                        scope, backupBusy, pendingArchive, replaceConfirm, context, store,
                        onRestored, counts, progress, archive, restoreSelected.value
                    )
                }
            }
        },
        enabled = restoreSelected.value?.isNotEmpty() ?: true
    )
}
