/*
 * Maps a list index to a key by applying key to the item stored at that index.
 */
package com.talvavel.breakmonster

class TeraPlaylistKeyAt(
    internal val key: (Any?) -> Any?,
    internal val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return this@TeraPlaylistKeyAt.key.invoke(this@TeraPlaylistKeyAt.items.get(index))
    }
}
