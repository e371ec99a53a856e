package com.talvavel.breakmonster

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class FolderRowItem(
    private val items: List<LocalFolder>,
    private val model: BreakMonsterModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws during composition.
        val folder = items[index]
        // The open action is kept across recompositions while model and folder stay the same.
        val action = remember(model, folder) { OpenFolderAction(model, folder) }
        TalvavelSongRow(
            title = folder.name,
            onClick = action,
            leading = "▣",
        )
    }
}
