package com.talvavel.breakmonster

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the captured values of a lambda in TalvavelActivityKt and forwards each call to it.
class TalvavelActivityKtExternalSyntheticLambda70(
    @JvmField val `f$0`: CoroutineScope,
    @JvmField val `f$1`: Context,
    @JvmField val `f$2`: BreakPlaylistStore,
    @JvmField val `f$3`: BreakMonsterModel,
    @JvmField val `f$4`: MutableState<*>,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: MutableIntState,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: MutableState<*>
) : Function1<Any?, Any?> {

    /**
     * uri must be a non-null Uri. A null from the caller makes the cast throw.
     */
    override fun invoke(uri: Any?): Any? {
        // The Uri goes last, after the nine captured values, in the target's parameter order.
        return TalvavelActivityKt.`$r8$lambda$pWLeIkYLYzWT_cRepBuZMT6c2oM`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`,
            uri as Uri
        )
    }
}
