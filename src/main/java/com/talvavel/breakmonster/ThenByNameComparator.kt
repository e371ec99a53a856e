/*
 * Uses the wrapped comparator first and breaks its ties by item name compared in lowercase.
 */
package com.talvavel.breakmonster

import java.util.Comparator

class ThenByNameComparator<T>(private val thenBy: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(o: Any?, o1: Any?): Int {
        var compare = thenBy.compare(o, o1)
        if (compare == 0) {
            // For example, "beta" and "Alpha" tie upstream, then "alpha" sorts before "beta".
            // "Song" and "song" still compare equal.
            compare = compareValues(
                ((o as BreakItem).name).lowercase(),
                ((o1 as BreakItem).name).lowercase()
            )
        }
        return compare
    }
}
