package com.talvavel.breakmonster

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer

/**
 * Two-argument form taking a composer and changed flags. It runs teraHomeMirrorListRestart again
 * with the same captured values.
 */
class TeraHomeMirrorListLambda4(
    val ownership: TeraHomeOwnership,
    val list: List<*>,
    val title: String,
    val subtitle: String,
    val state: LazyListState,
    val favorites: RadioFavoritesStore,
    val onLoadMore: (Any?, Any?) -> Any?,
    val onRefresh: (Any?, Any?) -> Any?,
    val onSelect: (Any?) -> Any?,
    val onLongPress: (Any?) -> Any?,
    val onMenu: (Any?) -> Any?,
    val onPlay: (Any?, Any?) -> Any?,
    val content: (Any?, Any?, Any?) -> Any?,
    val badges: Map<*, *>,
    val onDismiss: (Any?, Any?) -> Any?,
    val onShare: (Any?, Any?) -> Any?,
    val onOpenMore: (Any?, Any?) -> Any?,
    val moveController: TeraSongMoveController,
    val onAddToQueue: (Any?) -> Any?,
    val onRemove: (Any?) -> Any?,
    val showEmpty: Boolean,
    val selected: Set<*>,
    val expanded: Set<*>,
    val onToggle: (Any?) -> Any?,
    val onTitleTap: (Any?) -> Any?,
    val sections: List<*>,
    val onHeader: (Any?) -> Any?,
    val onBack: () -> Any?,
    val onRetry: () -> Any?,
    val onScroll: (Any?, Any?) -> Any?,
    val header: (Any?, Any?, Any?) -> Any?,
    val hidden: Set<*>,
    val compact: Boolean,
    val padding: Float,
    val onSort: (Any?) -> Any?,
    val extras: List<*>,
    val loading: Boolean,
    val count: Int,
    val index: Int,
    val width: Int,
    val height: Int,
    val columns: Int,
    val rows: Int
) : (Any?, Any?) -> Any? {
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Order must match teraHomeMirrorListRestart exactly. Lambdas of equal type, or the Int
        // values count, index, width, height, columns and rows, can be swapped without a compile
        // error. Both casts throw on null or a wrong type.
        return teraHomeMirrorListRestart(this.ownership, this.list, this.title, this.subtitle, this.state, this.favorites, this.onLoadMore, this.onRefresh, this.onSelect, this.onLongPress, this.onMenu, this.onPlay, this.content, this.badges, this.onDismiss, this.onShare, this.onOpenMore, this.moveController, this.onAddToQueue, this.onRemove, this.showEmpty, this.selected, this.expanded, this.onToggle, this.onTitleTap, this.sections, this.onHeader, this.onBack, this.onRetry, this.onScroll, this.header, this.hidden, this.compact, this.padding, this.onSort, this.extras, this.loading, this.count, this.index, this.width, this.height, this.columns, this.rows, composer as Composer, changed as Int)
    }
}
