/*
 * Reads the item at each index, then always returns null.
 */
package com.talvavel.breakmonster

private class ItemsIndexedEmptyLambda(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
