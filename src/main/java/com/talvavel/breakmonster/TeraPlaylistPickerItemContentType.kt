/*
 * Maps a grid index to its playlist id through items, then to contentType.
 */
package com.talvavel.breakmonster

class TeraPlaylistPickerItemContentType(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
