/*
 * Quick-add actions for rows. While selecting, the discovery action only runs the optional swipe
 * callback; otherwise it quick-adds one TERA_HOME_DISCOVERY entry with -13. The local action
 * builds a TERA_LOCAL entry from the file URI and passes it, with -12 and the shared states, to
 * openQuickAdd.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** While selecting, runs the swipe add-to-playlist action; otherwise quick-adds this single track. */
internal class SongQuickAddAction(
    private val selecting: Boolean,
    private val onSwipeAddToPl: (() -> Unit)?,
    private val onQuickUpSingle: (BreakPlaylistEntry, Int) -> Unit,
    private val song: TalvavelDiscovery.Track,
) : Function0<Unit> {
    override fun invoke() {
        if (selecting) {
            // If onSwipeAddToPl is null, calling this while selecting does nothing.
            onSwipeAddToPl?.invoke()
        } else {
            onQuickUpSingle(BreakPlaylistEntry(song.title, song.url, true, sourceKind = "TERA_HOME_DISCOVERY", videoId = song.id), -13)
        }
    }
}

private class LocalSongQuickAddAction(
    private val song: BreakItem,
    private val selectMultiple: MutableState<Boolean>,
    private val quickSingleEntry: MutableState<BreakPlaylistEntry?>,
    private val quickSingleSource: MutableIntState,
    private val quickAddToPlPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openQuickAdd(selectMultiple, quickSingleEntry, quickSingleSource, quickAddToPlPicker, BreakPlaylistEntry(song.name, song.file.uri.toString(), song.isYoutube, sourceKind = "TERA_LOCAL"), -12)
    }
}
