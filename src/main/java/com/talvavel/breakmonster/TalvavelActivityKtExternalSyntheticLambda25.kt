/*
 * Adapts submitSongSearch to a one-argument String callback. The model, coroutine scope, discovery
 * object and state holders it needs are bound once, when the object is built, so each invoke only
 * has to supply the search text.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the captured values of a lambda in TalvavelApp and passes each call on to its submitSongSearch.
class TalvavelActivityKtExternalSyntheticLambda25(
    @JvmField val `f$0`: BreakMonsterModel,
    @JvmField val `f$1`: MutableState<*>,
    @JvmField val `f$2`: MutableState<*>,
    @JvmField val `f$3`: MutableState<*>,
    @JvmField val `f$4`: MutableState<*>,
    @JvmField val `f$5`: CoroutineScope,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: TalvavelDiscovery,
    @JvmField val `f$9`: MutableState<*>,
    @JvmField val `f$10`: MutableIntState,
    @JvmField val `f$11`: MutableState<*>,
    @JvmField val `f$12`: MutableState<*>,
    @JvmField val `f$13`: MutableState<*>,
    @JvmField val `f$14`: MutableState<*>,
    @JvmField val `f$15`: MutableIntState,
    @JvmField val `f$16`: MutableState<*>,
    @JvmField val `f$17`: MutableState<*>
) : (String) -> Unit {

    /**
     * No check is made on text here, so an empty string is forwarded just like any other.
     */
    override fun invoke(text: String) {
        // The eighteen fields go in declaration order with text last; each field holds a reference
        // to its state object, so the call reads current values.
        submitSongSearch(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`,
            `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, text
        )
    }
}
