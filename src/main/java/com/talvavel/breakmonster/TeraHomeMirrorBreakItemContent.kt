/*
 * Builds the Compose content for one row of the home list from the item at a given index, passing
 * it to TalvavelSongRow with click, star, remove, swipe, long-press and drop callbacks bound to
 * the constructor's lambdas. The selecting flag changes what gestures do: while selecting, a click
 * selects the item and a swipe calls onSwipeAddToPl; otherwise a click plays it and a swipe calls
 * onQuickUpSingle. The item's URI string is the key checked against nowUri, pendingRemoval,
 * selectedUris and queued.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class TeraHomeMirrorBreakItemContent(
    private val items: List<BreakItem>,
    private val moveController: TeraSongMoveController,
    private val home: TeraHomeOwnership,
    private val pendingRemoval: Set<String>,
    private val selectedUris: Set<String>,
    private val nowUri: String?,
    private val queued: (String, Any?) -> Boolean,
    private val selecting: Boolean,
    private val onSelect: (BreakItem) -> Unit,
    private val onPlayLocal: (BreakItem) -> Unit,
    private val onStarLocal: (BreakItem, Boolean) -> Unit,
    private val onRemove: (BreakItem) -> Unit,
    private val onSwipeAddToPl: () -> Unit,
    private val onQuickUpSingle: (BreakItem, Int) -> Unit,
    private val onBeginSelection: (BreakItem) -> Unit,
    private val batchSelection: List<BreakPlaylistEntry>,
    private val onBatchDrop: (Boolean) -> Unit,
    private val onBatchRemove: () -> Unit,
    private val pendingRemovalFlash: Boolean,
    private val batchSwipeReveal: Float,
    private val onBatchSwipeReveal: (Float) -> Unit,
    private val onDropSingle: (BreakItem, Int, Int) -> Unit
) {
    /**
     * Called by the lazy list for each visible index; number shows the index one-based, so index 0
     * displays as 1.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items or this throws; moveIndex is an index into items
        // while moveCount is taken from home.items.size.
        val item = items[i]
        // Each row builds its own BreakPlaylistEntry tagged TERA_LOCAL, and queued is looked up
        // with a null second argument.
        TalvavelSongRow(
            title = item.name,
            onClick = { if (selecting) onSelect(item) else onPlayLocal(item) },
            // -11 is the move source id used for rows of the home list
            modifier = Modifier.teraSongMovePreview(moveController, -11, item.file.uri.toString(), i),
            number = i + 1,
            onStar = { starred -> onStarLocal(item, starred) },
            onRemove = { onRemove(item) },
            onSwipe = { if (selecting) onSwipeAddToPl() else onQuickUpSingle(item, -11) },
            onLongPress = { onBeginSelection(item) },
            moveController = moveController,
            moveSource = -11,
            moveIndex = i,
            moveCount = home.items.size,
            uri = item.file.uri.toString(),
            playing = item.file.uri.toString() == nowUri,
            pendingRemoval = item.file.uri.toString() in pendingRemoval,
            selected = item.file.uri.toString() in selectedUris,
            selectionMode = selecting,
            selection = batchSelection,
            onBatchDrop = onBatchDrop,
            onBatchRemove = onBatchRemove,
            undoBlankFlash = pendingRemovalFlash,
            batchSwipeReveal = batchSwipeReveal,
            onBatchSwipeReveal = onBatchSwipeReveal,
            entry = BreakPlaylistEntry(item.name, item.file.uri.toString(), item.isYoutube, sourceKind = "TERA_LOCAL"),
            queued = queued(item.file.uri.toString(), null),
            onDrop = { target -> onDropSingle(item, -11, target) }
        )
    }
}
