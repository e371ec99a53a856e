package com.talvavel.breakmonster

import androidx.compose.runtime.MutableFloatState

/** Sets the batch swipe reveal offset. */
internal class BatchSwipeRevealSetter(
    private val batchSwipeReveal: MutableFloatState
) : (Float) -> Unit {
    /**
     * Passes value on unchanged; this wrapper applies no bounds of its own.
     */
    override fun invoke(value: Float) = setBatchSwipeReveal(batchSwipeReveal, value)
}
