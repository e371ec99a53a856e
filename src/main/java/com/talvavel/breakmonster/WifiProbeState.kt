/*
 * Immutable value pairing a busy flag with a message; it is not busy by default.
 */
package com.talvavel.breakmonster

internal data class WifiProbeState(
    val busy: Boolean = false,
    val message: String = "",
)
