/*
 * Forwards its fifteen stored arguments, in the same order, to TeraPlaylistPicker when invoked as
 * a composable.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Holds the picker arguments so the picker can be composed again with them.
 */
class PlaylistPickerBody(
    private val indices: List<Int>,
    private val nameFor: (Int) -> String,
    private val onOpen: (Int) -> Unit,
    private val onClose: () -> Unit,
    private val onImport: () -> Unit,
    private val pinned: Set<Int>,
    private val onSave: (List<Int>) -> Unit,
    private val onDismiss: () -> Unit,
    private val modifier: Modifier,
    private val anchor: Int?,
    private val onMerge: (List<Int>) -> Unit,
    private val onRename: (Int) -> Unit,
    private val onDelete: (List<Int>) -> Unit,
    private val onBackup: (Set<Int>) -> Unit,
    private val countFor: (Set<Int>) -> Int
) {
    /**
     * It must be called from a composable context, and since the class stores no state of its own,
     * each call composes the picker with the values fixed at construction.
     */
    @Composable
    operator fun invoke() {
        // The arguments are positional, so reordering the constructor fields means matching
        // TeraPlaylistPicker's parameter order.
        TeraPlaylistPicker(
            indices, nameFor, onOpen, onClose, onImport,
            pinned, onSave, onDismiss,
            modifier, anchor, onMerge, onRename, onDelete, onBackup, countFor
        )
    }
}
