/*
 * An item-key function that returns null for any item.
 */
package com.talvavel.breakmonster

internal object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
