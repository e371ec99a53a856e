package com.talvavel.breakmonster

/**
 * A pending removal of playlist entries within a scope, with the time it started.
 */
data class TeraPendingRemoval(
    val scope: String,
    val owner: Int,
    val entries: List<BreakPlaylistEntry>,
    val token: Long = System.nanoTime(),
    val startedAtNanos: Long = System.nanoTime(),
) {
    /**
     * URIs are deduplicated, and matching goes by URI rather than by entry.
     */
    val uris: Set<String> = entries.mapTo(mutableSetOf()) { it.uri }
    fun matches(view: String, uri: String) = scope == view && uri in uris
    /**
     * Negative spans clamp to 0; 2_500_000 ns gives 2 ms.
     */
    fun elapsedMs(nowNanos: Long = System.nanoTime()) =
        (nowNanos - startedAtNanos).coerceAtLeast(0) / 1_000_000
}
