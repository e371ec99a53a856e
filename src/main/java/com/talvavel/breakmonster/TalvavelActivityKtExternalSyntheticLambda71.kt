/*
 * Turns talvavelAppLambda71 into a no-argument callback. Its twelve inputs are bound at
 * construction: a playlist store, two sets, the model and several state holders.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Holds the captured values of a lambda in TalvavelApp and passes each call on to its talvavelAppLambda71.
class TalvavelActivityKtExternalSyntheticLambda71(
    @JvmField val `f$0`: BreakPlaylistStore,
    @JvmField val `f$1`: Set<*>,
    @JvmField val `f$2`: Set<*>,
    @JvmField val `f$3`: BreakMonsterModel,
    @JvmField val `f$4`: MutableState<*>,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: MutableIntState,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: MutableState<*>,
    @JvmField val `f$9`: MutableState<*>,
    @JvmField val `f$10`: MutableState<*>,
    @JvmField val `f$11`: MutableIntState
) : () -> Unit {

    /**
     * Every call passes the same stored references, so results vary only as the shared states and
     * sets change.
     */
    override fun invoke() {
        // Arguments are positional, f$0 through f$11; swapping two MutableState<*> neighbours
        // would still compile but hand over the wrong state.
        talvavelAppLambda71(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`,
            `f$9`, `f$10`, `f$11`
        )
    }
}
