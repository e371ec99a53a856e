/*
 * Renders one Home discovery track as a song row inside a lazy list. The class is built once with
 * the track list, the selection state and the callbacks, and its invoke runs for each row index.
 * invoke reads the track at that index and passes TalvavelSongRow its display flags and wrapped
 * callbacks. One row can therefore play, and also take part in selection, swipe, drag-move and
 * batch actions. Selection and pending removal are matched by track url, while the playing flag
 * and the queued check use the track id.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** One discovery track rendered as a row of the Home mirror list. */
internal class TeraHomeMirrorItem(
    private val items: List<TalvavelDiscovery.Track>,
    private val moveController: TeraSongMoveController,
    private val home: TeraHomeOwnership,
    private val pendingRemoval: Set<String>,
    private val selectedUris: Set<String>,
    private val nowVideoId: String,
    private val queued: (Any?, String) -> Boolean,
    private val selecting: Boolean,
    private val onSelect: (TalvavelDiscovery.Track) -> Unit,
    private val onPlayDiscovery: (TalvavelDiscovery.Track) -> Unit,
    private val onStarDiscovery: (TalvavelDiscovery.Track, Boolean) -> Unit,
    private val onRemove: (TalvavelDiscovery.Track) -> Unit,
    private val onSwipeAddToPl: () -> Unit,
    private val onQuickUpSingle: (String, TalvavelDiscovery.Track) -> Unit,
    private val onBeginSelection: (TalvavelDiscovery.Track) -> Unit,
    private val batchSelection: List<BreakPlaylistEntry>,
    private val onBatchDrop: (Boolean) -> Unit,
    private val onBatchRemove: () -> Unit,
    private val pendingRemovalFlash: Boolean,
    private val batchSwipeReveal: Float,
    private val onBatchSwipeReveal: (Float) -> Unit,
    private val onDropSingle: (Int, String, TalvavelDiscovery.Track) -> Unit,
) {
    /**
     * The index must be a valid position in items, since an out-of-range index throws from the
     * list lookup. Each callback is wrapped in remember, keyed on the values it closes over. The
     * row therefore gets the same lambda instance across recompositions until one of those keys
     * changes.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Several inputs switch on selecting: a tap selects instead of playing, and a swipe adds
        // the selection to a playlist instead of quick-queuing this track. The same source value
        // -13 goes to both the move preview modifier and moveSource. moveCount is the size of
        // home.discoveries. The number shown is one-based, so index 0 shows 1. The entry tags the
        // track with sourceKind TERA_HOME_DISCOVERY and carries its url as uri and its id as
        // videoId.
        TalvavelSongRow(
                    title = item.title,
                    onClick = remember(selecting, onSelect, item, onPlayDiscovery) {
                        { if (selecting) onSelect(item) else onPlayDiscovery(item) }
                    },
                    modifier = Modifier.teraSongMovePreview(
                        controller = moveController,
                        source = -13,
                        uri = item.url,
                        index = index,
                    ),
                    number = index + 1,
                    queued = queued(null, item.id),
                    onStar = remember(onStarDiscovery, item) {
                        { starred: Boolean -> onStarDiscovery(item, starred) }
                    },
                    onRemove = remember(onRemove, item) {
                        { onRemove(item) }
                    },
                    onSwipe = remember(selecting, onSwipeAddToPl, onQuickUpSingle, item) {
                        { if (selecting) onSwipeAddToPl() else onQuickUpSingle(item.url, item) }
                    },
                    onLongPress = remember(onBeginSelection, item) {
                        { onBeginSelection(item) }
                    },
                    moveController = moveController,
                    moveSource = -13,
                    moveIndex = index,
                    moveCount = home.discoveries.size,
                    uri = item.url,
                    playing = item.id == nowVideoId,
                    selectionMode = selecting,
                    selected = item.url in selectedUris,
                    selection = batchSelection,
                    onBatchDrop = onBatchDrop,
                    onBatchRemove = onBatchRemove,
                    pendingRemoval = item.url in pendingRemoval,
                    undoBlankFlash = pendingRemovalFlash,
                    batchSwipeReveal = batchSwipeReveal,
                    onBatchSwipeReveal = onBatchSwipeReveal,
                    entry = BreakPlaylistEntry(
                        name = item.title,
                        uri = item.url,
                        youtube = true,
                        sourceKind = "TERA_HOME_DISCOVERY",
                        videoId = item.id,
                    ),
                    onDrop = remember(onDropSingle, item) {
                        { target: Int -> onDropSingle(target, item.url, item) }
                    },
                )
    }
}
