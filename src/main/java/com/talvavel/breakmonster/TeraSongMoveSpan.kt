/*
 * Turns a per-item span lambda into a lookup by index, running the lambda with the grid's span
 * scope as its receiver.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class TeraSongMoveSpan(
    private val span: LazyGridItemSpanScope.(Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = with(scope) {
        span(items[index])
    }
}
