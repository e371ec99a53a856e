/*
 * Folds call, playback and trouble events into a single current popup notice. Call events show at
 * once; other phases open after a 2.5 second grace period. Ids come from one counter shared by the
 * whole process, and the id stays the same while an incident that needs attention goes on.
 */
package com.talvavel.breakmonster

import com.talvavel.breakmonster.WifiCastPopupPhase.CALL
import com.talvavel.breakmonster.WifiCastPopupPhase.CONNECTED
import com.talvavel.breakmonster.WifiCastPopupPhase.DISCONNECTED
import com.talvavel.breakmonster.WifiCastPopupPhase.PAUSED
import com.talvavel.breakmonster.WifiCastPopupPhase.RECONNECTING
import com.talvavel.breakmonster.WifiCastPopupPhase.WAITING_AUDIO
import java.util.concurrent.atomic.AtomicLong

internal class WifiCastPopupEvents {
    private var call = false
    private var established = false
    private var notice: WifiCastPopupNotice? = null

    fun call(active: Boolean, now: Long): WifiCastPopupNotice? {
        // A repeated call state changes nothing and returns the current notice.
        if (active == call) return notice
        call = active
        return change(if (active) CALL else WAITING_AUDIO, now, newIncident = active)
    }

    fun playing(paused: Boolean, now: Long): WifiCastPopupNotice? {
        established = true
        // Playback only changes a notice that already exists, so the first playing event creates
        // none.
        return if (!call && notice != null) change(if (paused) PAUSED else CONNECTED, now) else notice
    }

    fun trouble(terminal: Boolean, now: Long): WifiCastPopupNotice? {
        // Trouble is ignored during a call unless it is terminal, and before playback is
        // established unless a notice already needs attention.
        if (call && !terminal || !established && notice?.needsAttention != true) return notice
        return change(if (terminal) DISCONNECTED else RECONNECTING, now)
    }

    private fun change(phase: WifiCastPopupPhase, now: Long, newIncident: Boolean = false): WifiCastPopupNotice? {
        val current = notice
        if (current?.phase == phase) return current
        // Example: RECONNECTING at 1000 gets a new id and openAfter 3500, then DISCONNECTED at
        // 2000 keeps that id and 3500. After CONNECTED, the next trouble starts a new id.
        val incident = if (newIncident || current?.needsAttention != true) null else current
        // Trouble and playback phases open after a grace period, kept from an ongoing incident.
        val openAfter = if (phase == CALL || phase == WAITING_AUDIO) now else incident?.openAfter ?: (now + 2_500L)
        notice = WifiCastPopupNotice(incident?.id ?: ids.incrementAndGet(), phase, openAfter)
        return notice
    }

    companion object {
        private val ids = AtomicLong()
    }
}
