/*
 * Holds a saved queue and playback position, and turns it into either a start request or a
 * snapshot shown while nothing is playing.
 */
package com.talvavel.breakmonster

data class TeraPlaybackCheckpoint(
    val entries: List<BreakPlaybackService.Entry>,
    val currentIndex: Int,
    val positionMs: Int,
    val durationMs: Int,
    val playlistContext: String?,
    val random: Boolean,
    val repeat: Boolean,
    val repeatOne: Boolean,
    val trackFormat: String,
    val repeatLast: Boolean = false,
) {
    /**
     * Throws if currentIndex is outside entries; the resume store's load rejects an out-of-range
     * index.
     */
    val current: BreakPlaybackService.Entry get() = entries[currentIndex]

    fun request(): BreakPlaybackService.StartRequest =
        BreakPlaybackService.StartRequest(
            entries, current.uri, random, repeat, 1f,
            playlistContext = playlistContext, startPositionMs = positionMs, repeatOne = repeatOne,
            repeatLast = repeatLast
        )

    fun preview(live: BreakPlaybackService.Snapshot): BreakPlaybackService.Snapshot =
        if (live.sessionActive || live.preparing) live else live.copy(
            currentUri = current.uri,
            currentName = current.name,
            position = positionMs,
            duration = durationMs,
            repeatOne = repeatOne,
            trackFormat = trackFormat
        )
}
