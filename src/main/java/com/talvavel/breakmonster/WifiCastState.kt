/*
 * Holds one immutable snapshot of Wi-Fi casting: the discovered routes, the chosen route and
 * device, connection and load flags, status and error text, which controls are available, and
 * playback volume and position. As a Kotlin data class it gets value equality and copy(), so a
 * changed state can be made from an old one with only the differing fields replaced.
 */
package com.talvavel.breakmonster

/**
 * With no arguments every flag is false, every count and timestamp is zero, and status reads "Cast
 * starting…". The nullable fields such as loadAccepted, mediaVolume and mediaMuted use null for
 * "not known yet", so null stays distinct from false or zero.
 */
data class WifiCastState(
    val routes: List<WifiCastRoute> = emptyList(),
    val ready: Boolean = false,
    val connected: Boolean = false,
    val routeId: String? = null,
    val name: String = "",
    val address: String? = null,
    val status: String = "Cast starting…",
    val error: String? = null,
    val contentId: String? = null,
    val canPause: Boolean = false,
    val canVolume: Boolean = false,
    val canMute: Boolean = false,
    val paused: Boolean = false,
    val volume: Int = 0,
    val muted: Boolean = false,
    val playing: Boolean = false,
    val positionMs: Long = 0L,
    val mediaVolume: Int? = null,
    val mediaMuted: Boolean? = null,
    val owned: Boolean = false,
    val requestedStartMs: Long? = null,
    val controlError: String? = null,
    val userStopped: Boolean = false,
    val connectAttempt: Long = 0L,
    val connectReady: Boolean = false,
    val loadAccepted: Boolean? = null,
    val loadStatusCode: Int? = null,
    val playerState: Int? = null,
    val idleReason: Int? = null,
    val lastMasterDeviceId: String? = null,
    val sessionDeviceId: String? = null,
    val receiverPlayingAtMs: Long = 0L,
    val receiverProgressAtMs: Long = 0L,
    val receiverProgressPositionMs: Long = 0L,
    val terminalMediaError: String? = null,
)
