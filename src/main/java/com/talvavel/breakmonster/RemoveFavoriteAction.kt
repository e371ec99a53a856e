/*
 * Callback that does not remove the station; it only stores it in pendingRemoval.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableState

internal class RemoveFavoriteAction(
    private val station: RadioStation,
    private val pendingRemoval: MutableState<RadioStation?>,
) : () -> Unit {
    override fun invoke() {
        pendingRemoval.value = station
    }
}
