package com.talvavel.breakmonster

import android.content.Context

/**
 * Kept apart from WifiLocalMonitor so the monitor builds without the Wi-Fi master service.
 */
fun WifiLocalMonitor.recoverIfIdle(context: Context) {
    if (!WifiMasterService.state.value.active) restore(context)
}
