package com.talvavel.breakmonster

/**
 * Rejects blank titles, titles that look like collections (playlists, albums, mixes,
 * multi-hour uploads) and durations outside 30 to 1800 seconds. A non-positive
 * duration counts as unknown and passes.
 */
object TeraSongFilter {
    /**
     * "3 hours" and "2hour" match, but a bare "hours" does not.
     */
    private val collection = Regex(
        "(?i)\\b(playlist|full album|full concert|compilation|greatest hits|dj mix|\\d+\\s*(hour|hours))\\b")

    /**
     * 29 is rejected, 1800 passes, and -1 passes.
     */
    fun accepts(title: String, duration: Long): Boolean =
        title.isNotBlank() && !collection.containsMatchIn(title) &&
            (duration <= 0L || duration in 30L..1_800L)
}
