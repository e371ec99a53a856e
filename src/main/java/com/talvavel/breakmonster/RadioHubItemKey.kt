/*
 * Maps a list index to its item's lazy-list key.
 */
package com.talvavel.breakmonster

internal class RadioHubItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
