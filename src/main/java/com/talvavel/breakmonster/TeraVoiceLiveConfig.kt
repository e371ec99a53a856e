/*
 * Holds live voice-effect settings; normalized() filters the effects through validVoiceFx and
 * clamps volume to 0..1 and bpm to 40..220.
 */
package com.talvavel.breakmonster

data class TeraVoiceLiveConfig(
    val effects: List<TeraVoiceFxSetting> = emptyList(),
    val volume: Float = 1f,
    val bpm: Int = 120
) {
    fun normalized(): TeraVoiceLiveConfig = TeraVoiceLiveConfig(
        effects = validVoiceFx(effects),
        volume = volume.coerceIn(0f, 1f),
        bpm = bpm.coerceIn(40, 220)
    )
}
