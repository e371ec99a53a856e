package com.talvavel.breakmonster

/** Maps an item index to the key of the item at that index. */
internal class ItemKeyLookup(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * index must be a valid index into items, or the lookup throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
