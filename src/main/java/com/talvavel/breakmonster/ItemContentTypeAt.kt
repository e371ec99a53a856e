/*
 * Returns contentType of items[index]; an out-of-range index throws.
 */
package com.talvavel.breakmonster

private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
