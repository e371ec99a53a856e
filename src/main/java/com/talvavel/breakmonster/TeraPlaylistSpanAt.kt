/*
 * Turns an item-based span function into the (scope, index) form, passing the scope through
 * together with items[index].
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class TeraPlaylistSpanAt(
    internal val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    internal val items: List<*>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return this@TeraPlaylistSpanAt.span.invoke(scope, this@TeraPlaylistSpanAt.items.get(index))
    }
}
