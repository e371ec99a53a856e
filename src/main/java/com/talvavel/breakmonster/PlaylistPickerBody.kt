package com.talvavel.breakmonster

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds the picker arguments so the picker body can be passed as a (Composer, Int) function.
 */
class PlaylistPickerBody(
    private val playlists: List<LoadedPlaylist>,
    private val onOpen: (Int) -> Unit,
    private val onMerge: (List<Int>) -> Unit,
    private val onCancel: () -> Unit,
    private val onRelease: () -> Unit,
    private val pinned: Set<Int>,
    private val onPin: (List<Int>) -> Unit,
    private val onClear: () -> Unit,
    private val modifier: Modifier,
    private val selectedIndex: Int?,
    private val onMove: (List<Int>) -> Unit,
    private val onLongPress: (Int) -> Unit,
    private val onDrag: (Int) -> Unit,
    private val onDrop: (Int?) -> Unit,
    private val onCreate: (Int?) -> Unit,
    private val columns: Int,
    private val changed: Int,
    private val changed1: Int
) : (Composer, Int) -> Unit {
    /**
     * changed and changed1 are fixed at construction. Only changedFlags and the composer come from
     * each call.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        playlistPickerContent(
            playlists, onOpen, onMerge, onCancel, onRelease,
            pinned, onPin, onClear,
            modifier, selectedIndex, onMove, onLongPress, onDrag, onDrop, onCreate, columns, changed, changed1, composer, changedFlags
        )
    }
}
