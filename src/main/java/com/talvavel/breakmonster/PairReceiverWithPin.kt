/*
 * Pairs the row's DLNA device using the entered PIN; if the row has no dlna device, the !! throws.
 */
package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun pairReceiverWithPin(
    context: Context,
    row: WifiReceiver,
    pin: MutableState<String>
) {
    TeraReceiverPairing.pair(context, row.dlna!!, pin.value)
}
