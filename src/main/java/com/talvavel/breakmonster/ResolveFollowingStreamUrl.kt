package com.talvavel.breakmonster

import android.net.Uri

internal suspend fun BreakPlaybackService.resolveFollowingStreamUrl(entryUri: String): Result<String> {
    // Every failure, including a malformed ID, comes back as a failed Result; the caller chooses
    // the thread.
    return runCatching {
        val pageUrl =
            if (entryUri.startsWith("https://www.youtube.com/watch?v=")) {
                BmqCodec.extractId(entryUri) ?: error("Invalid YouTube ID")
            } else BmqCodec.readReference(applicationContext, Uri.parse(entryUri))
        ProStreamResolver.resolveAudio(pageUrl)
    }
}
