/*
 * Turns a list index into the content type that contentType gives the item there.
 */
package com.talvavel.breakmonster

class ItemContentTypeLookup(
        private val contentType: Function1<Any?, Any?>,
        private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType.invoke(items[p1])
    }
}
