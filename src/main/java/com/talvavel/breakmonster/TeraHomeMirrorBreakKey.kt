/*
 * Turns an (index, item) key function into an index-only key lookup.
 */
package com.talvavel.breakmonster

internal class TeraHomeMirrorBreakKey(
    private val key: (Int, BreakItem) -> Any,
    private val items: List<BreakItem>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
