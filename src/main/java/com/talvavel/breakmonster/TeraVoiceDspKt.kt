/*
 * Helpers that sanitize effect lists, map shifter depth to hertz and choose tail length.
 */
@file:JvmName("TeraVoiceDspKt")

package com.talvavel.breakmonster

const val TERA_MAX_SIMULTANEOUS_VOICE_FX = 3

fun validVoiceFx(settings: List<TeraVoiceFxSetting>): List<TeraVoiceFxSetting> {
    val seen = HashSet<TeraVoiceFx>()
    // The first entry for each effect wins, then only the last three survive.
    return settings.filter { seen.add(it.effect) }.takeLast(TERA_MAX_SIMULTANEOUS_VOICE_FX).map {
        it.copy(depth = it.depth.coerceIn(0f, 1f))
    }
}

/**
 * 0 maps to -800 Hz, 0.5 to none and 1 to +800 Hz.
 */
fun voiceShiftHz(parameter: Float): Double =
    (parameter.coerceIn(0f, 1f) - 0.5f) * 1600.0

fun voiceTailSeconds(settings: List<TeraVoiceFxSetting>): Int = when {
    settings.any { it.effect == TeraVoiceFx.DELAY } -> 5
    settings.any { it.effect == TeraVoiceFx.REVERB || it.effect == TeraVoiceFx.GHOST } -> 3
    else -> 0
}
