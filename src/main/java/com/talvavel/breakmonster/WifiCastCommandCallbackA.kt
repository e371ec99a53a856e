/*
 * Forwards the result of one Cast media command, labelled by its action, to
 * WifiCastController.commandResult along with the remote client and the controller, adding no
 * logic of its own.
 */
package com.talvavel.breakmonster

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.cast.framework.media.RemoteMediaClient.MediaChannelResult
import com.google.android.gms.common.api.ResultCallback

internal class WifiCastCommandCallbackA(
    private val action: String,
    private val remote: RemoteMediaClient,
    private val controller: WifiCastController
) : ResultCallback<MediaChannelResult> {
    override fun onResult(result: MediaChannelResult) = WifiCastController.commandResult(action, remote, controller, result)
}
