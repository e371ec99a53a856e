/*
 * Groups thin forwarders to newer Android framework calls in a companion object, so callers use
 * them without an instance. Each method only passes its arguments on.
 */
package com.talvavel.breakmonster

import android.app.Notification
import android.media.AudioPlaybackCaptureConfiguration
import android.media.projection.MediaProjection
import android.telephony.TelephonyCallback

class PlatformApiOutlines {
    companion object {
        fun init() {
        }

        fun startForegroundWithType(
            service: WifiMasterService,
            notificationId: Int,
            notification: Notification,
            serviceType: Int
        ) {
            service.startForeground(notificationId, notification, serviceType)
        }

        fun createAudioPlaybackCaptureBuilder(
            projection: MediaProjection
        ): AudioPlaybackCaptureConfiguration.Builder =
            AudioPlaybackCaptureConfiguration.Builder(projection)

        /**
         * Unchecked cast that throws ClassCastException if value is not a TelephonyCallback.
         */
        fun asTelephonyCallback(value: Any): TelephonyCallback =
            value as TelephonyCallback
    }
}
