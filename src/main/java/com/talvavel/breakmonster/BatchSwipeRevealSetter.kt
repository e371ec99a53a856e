/*
 * Exposes a Compose float state as a plain (Float) -> Unit callback that stores each value passed
 * in.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableFloatState

internal class BatchSwipeRevealSetter(
    private val batchSwipeReveal: MutableFloatState
) : (Float) -> Unit {
    override fun invoke(revealPx: Float) {
        batchSwipeReveal.floatValue = revealPx
    }
}
