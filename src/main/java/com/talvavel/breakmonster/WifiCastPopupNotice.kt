/*
 * Immutable popup state: id, phase and the earliest open time; needsAttention is false only for
 * CONNECTED and PAUSED.
 */
package com.talvavel.breakmonster

import com.talvavel.breakmonster.WifiCastPopupPhase.CONNECTED
import com.talvavel.breakmonster.WifiCastPopupPhase.PAUSED

internal data class WifiCastPopupNotice(
    val id: Long,
    val phase: WifiCastPopupPhase,
    val openAfter: Long
) {
    val needsAttention get() = phase !in setOf(CONNECTED, PAUSED)
}
