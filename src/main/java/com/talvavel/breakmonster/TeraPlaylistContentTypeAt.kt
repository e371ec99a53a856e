/*
 * Maps a list index to a content type by applying contentType to items[index].
 */
package com.talvavel.breakmonster

class TeraPlaylistContentTypeAt(
    internal val contentType: (Any?) -> Any?,
    internal val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        return this@TeraPlaylistContentTypeAt.contentType.invoke(this@TeraPlaylistContentTypeAt.items.get(index))
    }
}
