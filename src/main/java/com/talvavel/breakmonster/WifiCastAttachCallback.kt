/*
 * Passes RemoteMediaClient events to WifiCastController only while this callback's client and
 * session are still the attached pair, so events from a replaced session are dropped. Media errors
 * record the position and publish a message into the controller state.
 */
package com.talvavel.breakmonster

import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient

internal class WifiCastAttachCallback(
    private val client: RemoteMediaClient?,
    private val session: CastSession
) : RemoteMediaClient.Callback() {
    private fun current(): Boolean {
        return WifiCastController.attached === client && WifiCastController.attachedSession === session
    }

    override fun onStatusUpdated() {
        if (current()) WifiCastController.refreshSession(detailed = true)
    }

    override fun onMetadataUpdated() {
        if (current()) WifiCastController.refreshSession()
    }

    override fun onMediaError(mediaError: MediaError) {
        // Errors are ignored unless the current media was loaded by this session. A LOAD_CANCELLED
        // is also ignored while another load is pending, as a newer load replaces the old one.
        if (!current() || WifiCastController.ownedUrl == null || WifiCastController.ownedSession !== session) return
        if (mediaError.type == "LOAD_CANCELLED" && WifiCastController.pendingUrl != null) return
        // When the client is null, the last published position is used.
        WifiCastController.errorPositionMs = client?.approximateStreamPosition ?: WifiCastController.mutable.value.positionMs
        val trace = "CAST_MEDIA_ERROR generation=${WifiCastController.mediaGeneration} type=${mediaError.type} reason=${mediaError.reason} detail=${mediaError.detailedErrorCode}"
        WifiMasterService.traceReceiver(trace)
        val message = "Cast ${mediaError.type} / ${mediaError.reason} / ${mediaError.detailedErrorCode ?: "no code"}"
        val current = WifiCastController.mutable.value
        WifiCastController.mutable.value = current.copy(detail = message, lastError = message)
    }
}
