/*
 * Turns an (index, item) key function into an index-only row key lookup.
 */
package com.talvavel.breakmonster

private class BreakSongRowKey(
    private val key: (Int, BreakItem) -> Any,
    private val items: List<BreakItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
