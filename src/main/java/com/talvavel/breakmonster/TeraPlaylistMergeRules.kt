/*
 * Keeps the first entry for each key and drops later repeats, preserving the original order.
 */
package com.talvavel.breakmonster

object TeraPlaylistMergeRules {
    fun <T> firstByKey(
        entries: List<T>,
        key: (T) -> String
    ): List<T> {
        val seen = mutableSetOf<String>()
        return entries.filter { entry -> seen.add(key(entry)) }
    }
}
