package com.talvavel.breakmonster

/**
 * Maps an index to that item's key; an out-of-range index throws.
 */
class TeraPlaylistKeyAt(
    internal val key: (Any?) -> Any?,
    internal val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
