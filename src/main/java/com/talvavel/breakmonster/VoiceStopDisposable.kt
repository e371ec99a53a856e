package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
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

/**
 * The main screen's dictation effect: the microphone stops when the screen stops, and leaving
 * composition closes it. The two captured states and the context are carried but not read here.
 */
internal fun voiceStopEffect(
    builtinDictation: TeraDeviceMicDictation,
    voiceLifecycleOwner: LifecycleOwner,
    voiceSearchTarget: State<*>,
    announcementText: State<*>,
    context: Context,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    val voiceStopObserver = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) builtinDictation.stop() }
    voiceLifecycleOwner.lifecycle.addObserver(voiceStopObserver)
    return VoiceStopDisposable(voiceLifecycleOwner, voiceStopObserver, builtinDictation)
}
