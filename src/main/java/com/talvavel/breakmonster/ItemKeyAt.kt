/*
 * Returns key of items[index]; an out-of-range index throws.
 */
package com.talvavel.breakmonster

private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
