package com.talvavel.breakmonster

import java.util.Comparator

class RankComparator<T>(private val rank: Map<String, Int>) : Comparator<Any?> {
    // Items without a saved rank sort after all ranked ones.
    override fun compare(o: Any?, o1: Any?): Int {
        // Both arguments are cast to BreakItem; any other type throws ClassCastException.
        return compareValues(
            rank.getOrDefault((o as BreakItem).file.uri.toString(), Int.MAX_VALUE),
            rank.getOrDefault((o1 as BreakItem).file.uri.toString(), Int.MAX_VALUE)
        )
    }
}
