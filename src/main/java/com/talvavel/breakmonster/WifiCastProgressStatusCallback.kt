/*
 * Handles a progress status reply and acts only if it answers the latest status query and the
 * generation, owned url and session still match. It then clears statusQueryInFlight and, on
 * success, runs a detailed session refresh.
 */
package com.talvavel.breakmonster

import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient.MediaChannelResult
import com.google.android.gms.common.api.ResultCallback

internal class WifiCastProgressStatusCallback(
    private val query: Long,
    private val generation: Long,
    private val url: String,
    private val session: CastSession,
    private val controller: WifiCastController
) : ResultCallback<MediaChannelResult> {
    override fun onResult(result: MediaChannelResult) {
        if (query != WifiCastController.statusQuerySequence || generation != WifiCastController.mediaGeneration ||
            WifiCastController.ownedUrl != url || WifiCastController.ownedSession !== session
        ) return
        // A stale reply returns early and leaves the flag set, so only the matching reply clears
        // it.
        WifiCastController.statusQueryInFlight = false
        if (result.status.isSuccess) controller.refreshSession(detailed = true)
    }
}
