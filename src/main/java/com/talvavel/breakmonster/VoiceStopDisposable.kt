package com.talvavel.breakmonster

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Disposal hook that detaches voice lifecycle handling and closes dictation.
 */
internal class VoiceStopDisposable(
    private val voiceLifecycleOwner: LifecycleOwner,
    private val voiceStopObserver: LifecycleEventObserver,
    private val builtinDictation: TeraDeviceMicDictation,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer goes first, so no later lifecycle event reaches dictation once it is
        // closed.
        voiceLifecycleOwner.lifecycle.removeObserver(voiceStopObserver)
        builtinDictation.close()
    }
}
