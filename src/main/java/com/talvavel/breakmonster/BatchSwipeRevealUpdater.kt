/*
 * Function object that writes each amount it is given into the shared batch swipe-reveal float
 * state.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableFloatState

internal class BatchSwipeRevealUpdater(
    private val batchSwipeReveal: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(amount: Float) {
        batchSwipeReveal.floatValue = amount
    }
}
