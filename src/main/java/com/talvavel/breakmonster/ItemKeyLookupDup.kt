package com.talvavel.breakmonster

/** Maps an item index to the key of the item at that index. */
internal class ItemKeyLookupDup(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * p1 must be a valid index into items, or the lookup throws.
     */
    override fun invoke(p1: Int) = key(items[p1])
}
