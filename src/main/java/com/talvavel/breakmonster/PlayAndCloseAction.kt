/*
 * Callback that plays the given station and then calls onClose, in that order.
 */
package com.talvavel.breakmonster

internal class PlayAndCloseAction(
    private val onPlay: (RadioStation) -> Unit,
    private val station: RadioStation,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onPlay(station)
        onClose()
    }
}
