package com.talvavel.breakmonster

import androidx.compose.runtime.MutableState

/**
 * Mirror the initial save indices into the string-keyed selection while visible.
 */
fun syncSaveSelection(
    visible: Boolean,
    initialSaveIndices: Set<Int>?,
    saveSelected: MutableState<Set<String>?>
) {
    // While hidden, the selection is left as it is.
    if (!visible) return
    // Null indices give a null selection; {0, 2} becomes {"0", "2"}.
    saveSelected.value = initialSaveIndices?.map { it.toString() }?.toSet()
}
