/*
 * Builds a per-year Billboard context string and reorders rows to start at the selected one,
 * optionally wrapping around.
 */
package com.talvavel.breakmonster

object BillboardPlaybackOrder {
    fun context(year: Int) = "TALVAVEL:BILLBOARD:$year"

    fun <T> fromSelection(rows: List<T>, selected: T, wrap: Boolean): List<T> {
        val start = rows.indexOf(selected)
        if (start < 0) return emptyList()
        // For rows [a,b,c,d] with c selected, the result is [c,d], or [c,d,a,b] when wrap is set.
        return rows.drop(start) + if (wrap) rows.take(start) else emptyList()
    }
}
