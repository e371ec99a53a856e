/*
 * Handles the reply to a Cast LOAD request and ignores it if the media generation, owned url or
 * owning session has changed since the request. It records success and status code and traces
 * them. On failure it clears pendingUrl and publishes an error; on success it refreshes the
 * session.
 */
package com.talvavel.breakmonster

import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient.MediaChannelResult
import com.google.android.gms.common.api.ResultCallback

internal class WifiCastLoadResultCallback(
    private val generation: Long,
    private val url: String,
    private val session: CastSession,
    private val controller: WifiCastController,
    private val initialSync: Boolean,
    private val live: Boolean
) : ResultCallback<MediaChannelResult> {
    override fun onResult(result: MediaChannelResult) {
        if (generation != WifiCastController.mediaGeneration || WifiCastController.ownedUrl != url || WifiCastController.ownedSession !== session) return
        WifiCastController.mutable.value = WifiCastController.mutable.value.copy(textLoadSucceeded = result.status.isSuccess, statusCode = result.status.statusCode)
        WifiMasterService.traceReceiver("CAST_LOAD_RESULT generation=$generation code=${result.status.statusCode} success=${result.status.isSuccess}")
        if (!result.status.isSuccess) {
            WifiCastController.pendingUrl = null
            WifiCastController.mutable.value = WifiCastController.mutable.value.copy(error = "Load failed", detail = "Cast LOAD failed (${result.status.statusCode})")
            return
        }
        controller.refreshSession()
        // For the first load of a live stream, it also asks for status, and that reply refreshes
        // the session again through WifiCastLoadStatusCallback.
        if (initialSync && live) session.remoteMediaClient?.requestStatus()?.setResultCallback(WifiCastLoadStatusCallback(generation, url, session, controller))
    }
}
