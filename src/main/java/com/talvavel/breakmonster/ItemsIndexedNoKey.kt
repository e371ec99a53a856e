/*
 * Maps every index to a null key, only checking that the index exists.
 */
package com.talvavel.breakmonster

private class ItemsIndexedNoKey(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
