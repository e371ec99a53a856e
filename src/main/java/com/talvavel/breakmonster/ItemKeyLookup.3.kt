/*
 * Turns a list index into the key computed for that item; out-of-range indexes throw.
 */
package com.talvavel.breakmonster

class ItemKeyLookup(
        private val key: Function1<Any?, Any?>,
        private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return key.invoke(items[p1])
    }
}
