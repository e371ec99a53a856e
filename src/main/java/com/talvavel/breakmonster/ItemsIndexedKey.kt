/*
 * Returns the key built from each index and the item stored there.
 */
package com.talvavel.breakmonster

private class ItemsIndexedKey(
    private val items: List<Any>,
    private val key: (Int, Any) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
