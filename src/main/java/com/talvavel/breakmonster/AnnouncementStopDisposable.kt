/*
 * Tears down an announcement effect when it leaves composition, unhooking its lifecycle observer
 * and the engine's screen callbacks before closing the engine.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class AnnouncementStopDisposable(
    private val announcementLifecycleOwner: LifecycleOwner,
    private val stopObserver: LifecycleEventObserver,
    private val announcementEngine: TeraAnnouncementEngine,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first so that lifecycle events arriving after disposal no longer
        // run it.
        announcementLifecycleOwner.lifecycle.removeObserver(stopObserver)
        announcementEngine.onState = null
        announcementEngine.onResetVoiceFx = null
        announcementEngine.close()
    }
}
