/*
 * A one-argument callback that passes each float it receives, with the held state, to
 * setBatchSwipeReveal.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableFloatState

internal class BatchSwipeRevealUpdater(
    private val batchSwipeReveal: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(value: Float) = setBatchSwipeReveal(batchSwipeReveal, value)
}
