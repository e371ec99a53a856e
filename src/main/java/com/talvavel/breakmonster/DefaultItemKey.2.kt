/*
 * Maps every item to a null key, whatever the item is.
 */
package com.talvavel.breakmonster

object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
