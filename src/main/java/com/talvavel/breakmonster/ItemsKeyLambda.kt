/*
 * Maps a list index to the key of items[index].
 */
package com.talvavel.breakmonster

private class ItemsKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
