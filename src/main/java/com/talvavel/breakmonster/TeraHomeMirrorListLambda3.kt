/*
 * Holds every value a lazy home list needs and exposes them as an untyped one-argument function,
 * so the list builder can go wherever an (Any?) -> Any? is expected. Calling it passes each stored
 * value, plus the incoming scope, to teraHomeMirrorListContent and returns that call's result.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Only invoke reads these fields. Their order matches the positional arguments of the content
 * call, so reordering either side could swap same-typed callbacks without a compile error.
 */
class TeraHomeMirrorListLambda3(
    val ownership: TeraHomeOwnership,
    val list: List<*>,
    val secondList: List<*>,
    val flag: Boolean,
    val onSelect: (Any?) -> Any?,
    val controller: TeraSongMoveController,
    val set: Set<*>,
    val flag1: Boolean,
    val onClick: () -> Any?,
    val onLongPress: (Any?, Any?) -> Any?,
    val ids: Set<*>,
    val text: String,
    val onAction: (Any?, Any?) -> Any?,
    val onAction2: (Any?, Any?) -> Any?,
    val onRemove: (Any?) -> Any?,
    val onOpen: (Any?, Any?) -> Any?,
    val onToggle: (Any?) -> Any?,
    val onDetail: (Any?) -> Any?,
    val extras: List<*>,
    val onSwipe: (Any?) -> Any?,
    val onRetry: () -> Any?,
    val showHeader: Boolean,
    val spacing: Float,
    val onTitle: (Any?) -> Any?,
    val itemContent: (Any?, Any?, Any?) -> Any?,
    val onSearch: (Any?) -> Any?,
    val onScroll: (Any?, Any?) -> Any?,
    val label: String,
    val onLoad: (Any?) -> Any?,
    val onHide: (Any?, Any?) -> Any?,
    val badges: Map<*, *>,
    val onClear: (Any?, Any?) -> Any?,
    val rowContent: (Any?, Any?, Any?) -> Any?,
    val onOpenRadio: (Any?) -> Any?,
    val favorites: RadioFavoritesStore
) : (Any?) -> Any? {
    override fun invoke(scope: Any?): Any? {
        // The scope arrives untyped and is cast to LazyListScope, so passing null or any other
        // type makes the cast throw.
        return teraHomeMirrorListContent(this.ownership, this.list, this.secondList, this.flag, this.onSelect, this.controller, this.set, this.flag1, this.onClick, this.onLongPress, this.ids, this.text, this.onAction, this.onAction2, this.onRemove, this.onOpen, this.onToggle, this.onDetail, this.extras, this.onSwipe, this.onRetry, this.showHeader, this.spacing, this.onTitle, this.itemContent, this.onSearch, this.onScroll, this.label, this.onLoad, this.onHide, this.badges, this.onClear, this.rowContent, this.onOpenRadio, this.favorites, scope as LazyListScope)
    }
}
