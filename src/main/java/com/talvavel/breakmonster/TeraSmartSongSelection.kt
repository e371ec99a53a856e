/*
 * Multi-select helpers that take the current selection map and return the next one, either a new
 * map or the same instance when nothing changes.
 */
package com.talvavel.breakmonster

/**
 * Pure multi-select rules for song lists, with songs keyed by string.
 */
object TeraSmartSongSelection {
    fun <T> begin(selected: Map<String, T>, key: String, song: T): Map<String, T> =
        if (selected[key] == song) selected else selected + (key to song)

    /**
     * Removal goes by key alone, so the song argument is ignored when the key is already present.
     */
    fun <T> toggle(selected: Map<String, T>, key: String, song: T): Map<String, T> =
        if (selected.containsKey(key)) selected - key else selected + (key to song)

    fun <T> toggleAll(selected: Map<String, T>, source: List<T>, key: (T) -> String): Map<String, T> {
        // When source holds duplicate keys, the later song wins.
        val all = source.associateBy(key)
        if (all.isEmpty()) return selected
        // Only a fully selected source deselects; otherwise the whole source becomes the selection.
        return if (all.keys.all(selected::containsKey)) emptyMap() else all
    }

    fun <T> selectRange(selected: Map<String, T>, source: List<T>, from: String?, to: String,
        key: (T) -> String): Map<String, T> {
        val a = source.indexOfFirst { key(it) == from }
        val b = source.indexOfFirst { key(it) == to }
        if (b < 0) return selected
        // A null or unknown anchor selects only the target. Anchor index 5 with target index 2
        // instead adds indices 2 through 5 and keeps the earlier entries.
        if (a < 0) return selected + (to to source[b])
        val lo = minOf(a, b)
        val hi = maxOf(a, b)
        val next = selected.toMutableMap()
        for (i in lo..hi) next[key(source[i])] = source[i]
        return next
    }
}
