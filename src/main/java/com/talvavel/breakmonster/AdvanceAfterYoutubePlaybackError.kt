/*
 * Skips past a failed YouTube item after a two-second pause.
 */
package com.talvavel.breakmonster

import kotlinx.coroutines.delay

internal suspend fun BreakMonsterModel.advanceAfterYoutubePlaybackError(
    sequence: Int,
    failedUri: String,
    failedContext: String,
) {
    delay(2_000)
    // Advance only if no newer error or item change happened meanwhile.
    if (sequence == errorSequence && activePlaybackItemUri == failedUri && activePlaybackPlaylistContext == failedContext) {
        advanceQueue()
    }
}
