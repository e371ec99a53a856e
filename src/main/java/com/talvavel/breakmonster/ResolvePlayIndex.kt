package com.talvavel.breakmonster

import android.net.Uri
import android.os.PowerManager
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BreakPlaybackService.resolvePlayIndex(
    generation: Int,
    entry: BreakPlaybackService.Entry,
    resolveStarted: Long,
    resolvingWakeLock: PowerManager.WakeLock,
) {
    try {
    val resolved = withContext(Dispatchers.IO) {
        runCatching {
            val pageUrl = if (entry.uri.startsWith("https://www.youtube.com/watch?v=")) {
                BmqCodec.extractId(entry.uri) ?: error("Invalid YouTube video ID")
            } else BmqCodec.readReference(applicationContext, Uri.parse(entry.uri))
            ProStreamResolver.resolveAudio(pageUrl)
        }
    }
    // The resolve can outlive a skip, a newer request or the session ending, so a stale result is
    // dropped; finally still releases the wake lock.
    if (generation != playbackGeneration || current?.uri != entry.uri || !BreakPlaybackService.snapshot.sessionActive) return
    resolved.onSuccess { source ->
        val durationMs = SystemClock.elapsedRealtime() - resolveStarted
        BlackBox.log("BMQ RESOLVE DURATION track=${entry.name} durationMs=$durationMs deck=A")
        BlackBox.log("BMQ RESOLVE OK track=${entry.name} · creating ExoPlayer")
        prepareResolvedSource(entry, source)
        // Start resolving the next deck as soon as A's URL is resolved.
        if (generation == playbackGeneration && current?.uri == entry.uri) {
            BlackBox.log("TURBO EARLY NEXT PRELOAD after A URL resolved")
            preloadNextDeck()
        }
    }.onFailure { error ->
        failEntry(entry, "BMQ NewPipe resolve", error)
    }
    } finally {
        // Guarded so a release failure cannot replace the original outcome.
        runCatching { if (resolvingWakeLock.isHeld) resolvingWakeLock.release() }
    }
}
