package com.talvavel.breakmonster

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Holds the captured values of a lambda in TalvavelApp and passes each call on to its selectPage.
class TalvavelActivityKtExternalSyntheticLambda78(
    @JvmField val `f$0`: Boolean,
    @JvmField val `f$1`: TeraCommerce,
    @JvmField val `f$2`: BreakMonsterModel,
    @JvmField val `f$3`: MutableState<*>,
    @JvmField val `f$4`: MutableState<*>,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableFloatState,
    @JvmField val `f$8`: MutableState<*>,
    @JvmField val `f$9`: MutableIntState,
    @JvmField val `f$10`: MutableIntState,
    @JvmField val `f$11`: MutableIntState,
    @JvmField val `f$12`: MutableState<*>,
    @JvmField val `f$13`: MutableState<*>,
    @JvmField val `f$14`: MutableState<*>,
    @JvmField val `f$15`: MutableState<*>,
    @JvmField val `f$16`: MutableState<*>,
    @JvmField val `f$17`: Context,
    @JvmField val `f$18`: ManagedActivityResultLauncher<*, *>
) : (String) -> Unit {

    /**
     * The Boolean f$0 is fixed when the object is built, so a different value needs a new
     * instance.
     */
    override fun invoke(text: String) {
        // Nineteen captured values come before the text. f$9 to f$11 are all MutableIntState, so
        // swapping them compiles but hands over the wrong state.
        selectPage(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`,
            `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, text
        )
    }
}
