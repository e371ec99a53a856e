/*
 * Mutes the local monitor only while active, with audio, and output is playing.
 */
package com.talvavel.breakmonster

internal fun WifiMasterState.shouldMuteLocalMonitor(hasAudio: Boolean): Boolean {
    if (!active || !hasAudio) return false
    return if (nativeMaster) nativeOutputs.values.any { it.playing }
    else networkPlaying && !paused
}
