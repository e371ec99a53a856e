package com.talvavel.breakmonster

internal class WifiReconnectWindow {
    private var deadline: Long? = null
    val inProgress: Boolean get() = deadline != null

    fun allow(now: Long): Boolean {
        // The window opens on the first call and lasts three minutes.
        val end = deadline ?: now + 180_000L
        // Later calls keep the first deadline; only reset() opens a new window.
        deadline = end
        return now < end
    }

    fun reset() {
        deadline = null
    }
}
