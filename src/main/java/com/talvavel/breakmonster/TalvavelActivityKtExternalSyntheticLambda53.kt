package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner

// Holds the captured values of a disposable-effect lambda in TalvavelActivityKt and forwards each call to it.
class TalvavelActivityKtExternalSyntheticLambda53(
    @JvmField val `f$0`: TeraDeviceMicDictation,
    @JvmField val `f$1`: LifecycleOwner,
    @JvmField val `f$2`: State<*>,
    @JvmField val `f$3`: State<*>,
    @JvmField val `f$4`: Context
) : Function1<Any?, Any?> {

    /**
     * The effect scope arrives untyped and is cast to DisposableEffectScope, and any other value
     * throws.
     */
    override fun invoke(effectScope: Any?): Any? {
        // The target's return value is passed back unchanged.
        return TalvavelActivityKt.`$r8$lambda$3jRxHNy_hKvXAkVnrLfTJCTkkeY`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`,
            effectScope as DisposableEffectScope
        )
    }
}
