/*
 * Item-to-key function that ignores its argument and always returns null.
 */
package com.talvavel.breakmonster

object TeraPlaylistNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
