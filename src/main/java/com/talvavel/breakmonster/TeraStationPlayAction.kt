/*
 * Binds one station to a play callback, giving a no-argument action that passes that station on.
 */
package com.talvavel.breakmonster

internal class TeraStationPlayAction(
    private val onPlayRadio: (RadioStation) -> Unit,
    private val station: RadioStation
) : () -> Unit {
    override fun invoke() {
        onPlayRadio(station)
    }
}
