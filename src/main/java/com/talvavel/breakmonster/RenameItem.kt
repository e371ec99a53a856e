/*
 * Renames an item on the IO dispatcher and then updates the model's message, index and refresh
 * state.
 */
package com.talvavel.breakmonster

import android.provider.DocumentsContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BreakMonsterModel.renameItem(item: BreakItem, clean: String) {
    val sourceUri = item.file.uri
    val renamed = withContext(Dispatchers.IO) {
        attemptRename(item, clean, sourceUri)
    }
    // A failed rename sets a message, and a successful rename of a tree URI clears indexedRoots.
    if (!renamed) {
        message = "Rename nije uspio."
    } else if (DocumentsContract.isTreeUri(sourceUri)) {
        indexedRoots = null
    }
    // Items are refreshed and refreshSerial is bumped whether or not the rename worked.
    refreshOwnedItems()
    refreshSerial += 1
}
