package com.talvavel.breakmonster

import android.net.Uri

/**
 * Thin delegate so callers inside the service need not pass a context.
 */
internal suspend fun BreakPlaybackService.analyzeSilenceEdges(source: Uri): SilenceEdges? {
    return SilenceEdgeProbe.analyze(applicationContext, source)
}
