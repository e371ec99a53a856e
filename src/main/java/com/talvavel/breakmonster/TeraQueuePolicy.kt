package com.talvavel.breakmonster

object TeraQueuePolicy {
    /** Favorite-star insertion: while active, the star is placed right after the current track. */
    fun starInsertionIndex(uris: List<String>, current: String?, active: Boolean, incoming: String): Int {
        // An incoming track absent from uris yields -1.
        val favorite = uris.indexOf(incoming); if (favorite < 0) return -1
        if (!active) return favorite
        // Starring the current track puts it at index 0.
        if (incoming == current) return 0
        // The track goes right after current, capped at the last index. An unknown or null current
        // gives 0.
        val cursor = uris.indexOf(current).takeIf { it >= 0 }?.plus(1)?.coerceAtMost(uris.lastIndex) ?: 0
        return cursor
    }

    /** Upcoming projection: pending track, then queued tracks, then the rest of the source, without the current track. */
    fun upcoming(
        current: String,
        base: List<String>,
        cursor: Int,
        queued: List<String>,
        fromQueue: Boolean,
        pending: String? = null,
        cycle: Boolean = false,
        sourcePlayed: Set<String> = emptySet(),
        queuePlayed: Set<String> = emptySet(),
        repeating: Boolean = false,
    ): List<String> {
        // Without cycle, only entries after pending count, or after current when nothing is
        // pending. If neither is found, the whole queue counts.
        val queuedTail = if (cycle) queued else queued.drop(queued.indexOf(pending ?: current).let { if (it >= 0) it + 1 else 0 })
        val sourceTail = when { fromQueue -> emptyList(); cycle -> base; else -> base.dropPast(cursor + 1) }
        // Played tracks drop out unless repeating. Current is removed, and a repeated track keeps
        // its first position.
        return (listOfNotNull(pending) + queuedTail.filter { repeating || it !in queuePlayed } + sourceTail.filter { repeating || it !in sourcePlayed })
            .filter { it != current }.distinct()
    }
    private fun List<String>.dropPast(index: Int) = drop(index.coerceAtLeast(0))
}
