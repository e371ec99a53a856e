/*
 * Holds a fixed set of arguments as a LazyGridScope content lambda, and invoking it forwards them
 * to teraPlaylistMergeTileItems.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class TeraPlaylistMergeGridContent(
    val items: List<*>,
    val firstValue: Int,
    val flag: Boolean,
    val secondValue: Int,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val readState: State<*>,
    val callback: Function1<*, *>
) : (LazyGridScope) -> Unit {
    override fun invoke(lazyGridScope: LazyGridScope) {
        // Every cast is an unchecked generic cast, so a wrongly typed value fails only later,
        // where it is used; items goes in twice, once cast to List<Int> and once as is.
        @Suppress("UNCHECKED_CAST")
        return lazyGridScope.teraPlaylistMergeTileItems(
            this.items as List<Int>,
            this.firstValue,
            this.flag,
            this.items,
            this.secondValue,
            this.firstState as MutableState<Boolean>,
            this.secondState as MutableState<Int?>,
            this.readState as State<Float>,
            this.callback as (Int) -> String
        )
    }
}
