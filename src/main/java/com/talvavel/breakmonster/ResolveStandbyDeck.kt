package com.talvavel.breakmonster

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BreakPlaybackService.resolveStandbyDeck(
    token: Int,
    entry: BreakPlaybackService.Entry,
    resolveStarted: Long,
) {
    val resolved = withContext(Dispatchers.IO) { resolveFollowingStreamUrl(entry.uri) }
    // A newer standby request or a changed standby entry makes this result stale, so it is ignored
    // without logging.
    if (token != standbyGeneration || standbyEntry?.uri != entry.uri) return
    // Measured for both success and failure.
    val durationMs = SystemClock.elapsedRealtime() - resolveStarted
    BlackBox.log("BMQ RESOLVE DURATION track=${entry.name} durationMs=$durationMs deck=B")
    resolved.onSuccess { source -> prepareResolvedSource(entry, source, true, standbyPlayer) }
    resolved.onFailure { error ->
        BlackBox.log("DECK B RESOLVE FAILED track=${entry.name} ${error.javaClass.simpleName}; active deck continues")
        if (manualMixRequested) BlackBox.log("MANUAL MIX REQUEST FAILED reason=standby_source_resolution_failed track=${entry.name}")
        // Only entries not rejected as confirmed dead are retried from the current standby
        // position.
        if (!rejectConfirmedDeadStandby(entry, error)) {
            recoverStandby(entry, standbyOrderPosition, "resolve")
        }
    }
}
