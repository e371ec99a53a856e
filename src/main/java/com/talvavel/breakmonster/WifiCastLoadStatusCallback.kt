/*
 * Takes the status reply asked for after a first live load and refreshes the controller session,
 * but only while the media generation, owned url and session still match the values captured when
 * the request was sent.
 */
package com.talvavel.breakmonster

import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient.MediaChannelResult
import com.google.android.gms.common.api.ResultCallback

internal class WifiCastLoadStatusCallback(
    private val generation: Long,
    private val url: String,
    private val session: CastSession,
    private val controller: WifiCastController
) : ResultCallback<MediaChannelResult> {
    override fun onResult(result: MediaChannelResult) {
        if (generation != WifiCastController.mediaGeneration || WifiCastController.ownedUrl != url || WifiCastController.ownedSession !== session) return
        controller.refreshSession()
    }
}
