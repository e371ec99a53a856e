package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner

// Holds the captured values of a disposable-effect lambda in TalvavelApp and passes each call on to its voiceStopEffect.
class VoiceStopEffectLambda(
    @JvmField val dictation: TeraDeviceMicDictation,
    @JvmField val lifecycleOwner: LifecycleOwner,
    @JvmField val voiceSearchTarget: State<*>,
    @JvmField val announcementText: State<*>,
    @JvmField val context: Context
) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult {
        // The effect's result is passed back unchanged.
        return voiceStopEffect(
            dictation, lifecycleOwner, voiceSearchTarget, announcementText, context,
            effectScope
        )
    }
}
