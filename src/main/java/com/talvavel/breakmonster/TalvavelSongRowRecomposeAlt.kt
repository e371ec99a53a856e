/*
 * Holds the thirty-two TalvavelSongRow arguments and replays them in a single invoke. Fields and
 * call match TalvavelSongRowRecompose one for one, so a change to TalvavelSongRow's parameter list
 * needs the same edit in both classes to keep them alike. The callbacks and the selection list are
 * held by reference, so a replay sees whatever those objects hold at that moment.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Same arguments as TalvavelSongRowRecompose: both compose TalvavelSongRow again
// (the row has two exits, an early one for a row pending removal).
class TalvavelSongRowRecomposeAlt(
    @JvmField val title: String,
    @JvmField val onClick: () -> Unit,
    @JvmField val modifier: Modifier,
    @JvmField val leading: String,
    @JvmField val number: Int,
    @JvmField val queued: Boolean,
    @JvmField val onStar: ((Boolean) -> Unit)?,
    @JvmField val onQuickAdd: (() -> Unit)?,
    @JvmField val onRemove: (() -> Unit)?,
    @JvmField val swipeEnabled: Boolean,
    @JvmField val onSwipe: (() -> Unit)?,
    @JvmField val onLongPress: (() -> Unit)?,
    @JvmField val moveController: TeraSongMoveController?,
    @JvmField val moveSource: Int,
    @JvmField val moveIndex: Int,
    @JvmField val moveCount: Int,
    @JvmField val uri: String,
    @JvmField val onMoveDrop: (Boolean) -> Unit,
    @JvmField val playing: Boolean,
    @JvmField val selectionMode: Boolean,
    @JvmField val selected: Boolean,
    @JvmField val selection: List<BreakPlaylistEntry>,
    @JvmField val onBatchDrop: (Boolean) -> Unit,
    @JvmField val onBatchRemove: () -> Unit,
    @JvmField val pendingRemoval: Boolean,
    @JvmField val undoBlankFlash: Boolean,
    @JvmField val batchSwipeReveal: Float,
    @JvmField val onBatchSwipeReveal: (Float) -> Unit,
    @JvmField val entry: BreakPlaylistEntry?,
    @JvmField val onDrop: ((Int) -> Unit)?,
    @JvmField val artUri: String,
    @JvmField val hiRes: Boolean,
) {
    /**
     * Nothing is kept between calls: if the object was built with batchSwipeReveal 0.5f, every
     * replay passes 0.5f, whatever onBatchSwipeReveal reported afterwards.
     */
    @Composable
    operator fun invoke() {
        // uri and artUri are both Strings, so exchanging them here would compile silently, and the
        // order must track TalvavelSongRow's parameters exactly.
        TalvavelSongRow(title, onClick, modifier, leading, number, queued, onStar, onQuickAdd, onRemove, swipeEnabled, onSwipe, onLongPress, moveController, moveSource, moveIndex, moveCount, uri, onMoveDrop, playing, selectionMode, selected, selection, onBatchDrop, onBatchRemove, pendingRemoval, undoBlankFlash, batchSwipeReveal, onBatchSwipeReveal, entry, onDrop, artUri, hiRes)
    }
}
