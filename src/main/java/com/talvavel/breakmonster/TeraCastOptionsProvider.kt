/*
 * Supplies the Cast framework with fixed options: the receiver application set below, stop the
 * receiver app when a session ends, and neither resume a saved session nor run the reconnection
 * service.
 */
package com.talvavel.breakmonster

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

// Google's Default Media Receiver.
private const val CAST_APP_ID = "CC1AD845"

class TeraCastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions =
        CastOptions.Builder()
            .setReceiverApplicationId(CAST_APP_ID)
            .setStopReceiverApplicationWhenEndingSession(true)
            .setResumeSavedSession(false)
            .setEnableReconnectionService(false)
            .build()

    /**
     * Returning null adds no extra session providers.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
