package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner

// Holds the captured values of a disposable-effect lambda in TalvavelApp and passes each call on to its voiceStopEffect.
class TalvavelActivityKtExternalSyntheticLambda53(
    @JvmField val `f$0`: TeraDeviceMicDictation,
    @JvmField val `f$1`: LifecycleOwner,
    @JvmField val `f$2`: State<*>,
    @JvmField val `f$3`: State<*>,
    @JvmField val `f$4`: Context
) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult {
        // The effect's result is passed back unchanged.
        return voiceStopEffect(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`,
            effectScope
        )
    }
}
