package com.talvavel.breakmonster

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Holds the captured values of a composable lambda in TalvavelActivityKt and forwards each call to it.
class TalvavelActivityKtExternalSyntheticLambda42(
    @JvmField val `f$0`: String,
    @JvmField val `f$1`: Function0<*>,
    @JvmField val `f$2`: Modifier,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: Int,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: Function1<*, *>,
    @JvmField val `f$7`: Function2<*, *, *>,
    @JvmField val `f$8`: Function0<*>,
    @JvmField val `f$9`: Boolean,
    @JvmField val `f$10`: Function0<*>,
    @JvmField val `f$11`: Function0<*>,
    @JvmField val `f$12`: TeraSongMoveController,
    @JvmField val `f$13`: Int,
    @JvmField val `f$14`: Int,
    @JvmField val `f$15`: Int,
    @JvmField val `f$16`: String,
    @JvmField val `f$17`: Function1<*, *>,
    @JvmField val `f$18`: Boolean,
    @JvmField val `f$19`: Boolean,
    @JvmField val `f$20`: Boolean,
    @JvmField val `f$21`: List<*>,
    @JvmField val `f$22`: Function1<*, *>,
    @JvmField val `f$23`: Function0<*>,
    @JvmField val `f$24`: Boolean,
    @JvmField val `f$25`: Boolean,
    @JvmField val `f$26`: Float,
    @JvmField val `f$27`: Function1<*, *>,
    @JvmField val `f$28`: BreakPlaylistEntry,
    @JvmField val `f$29`: Function1<*, *>,
    @JvmField val `f$30`: String,
    @JvmField val `f$31`: Boolean,
    @JvmField val `f$32`: Int,
    @JvmField val `f$33`: Int,
    @JvmField val `f$34`: Int,
    @JvmField val `f$35`: Int,
    @JvmField val `f$36`: Int,
    @JvmField val `f$37`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * This class has the same fields as TalvavelActivityKtExternalSyntheticLambda38 but calls a
     * different target, so the two cannot stand in for each other. Both casts below throw on a
     * null or wrongly typed argument.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // The field order must match the target's parameter list exactly. Neighbouring fields
        // often share a type, so a reorder may not fail to compile.
        return TalvavelActivityKt.`$r8$lambda$lTT1Ew_vN5dn6Bk23sNwVsaVhBI`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`,
            `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`,
            `f$22`, `f$23`, `f$24`, `f$25`, `f$26`, `f$27`, `f$28`, `f$29`, `f$30`, `f$31`, `f$32`, `f$33`, `f$34`,
            `f$35`, `f$36`, `f$37`, composer as Composer, changed as Int
        )
    }
}
