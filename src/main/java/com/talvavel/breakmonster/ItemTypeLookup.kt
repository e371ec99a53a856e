package com.talvavel.breakmonster

/** Maps an item index to the content type of the item at that index. */
internal class ItemTypeLookup(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * An index outside items throws rather than giving a null type.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
