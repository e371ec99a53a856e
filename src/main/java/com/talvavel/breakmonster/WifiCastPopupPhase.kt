/*
 * Phases a Cast popup notice can show, from call to playback.
 */
package com.talvavel.breakmonster

internal enum class WifiCastPopupPhase { CALL, WAITING_AUDIO, RECONNECTING, DISCONNECTED, CONNECTED, PAUSED }
