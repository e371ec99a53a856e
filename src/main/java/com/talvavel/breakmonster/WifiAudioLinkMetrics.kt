/*
 * Immutable snapshot of link counters; only the last three may be null.
 */
package com.talvavel.breakmonster

data class WifiAudioLinkMetrics(
    val af31Accepted: Long,
    val af31Unconfirmed: Long,
    val interruptions: Long,
    val droppedPcmFrames: Long?,
    val slowPcmClients: Long?,
    val hlsRequestErrors: Long?
)
