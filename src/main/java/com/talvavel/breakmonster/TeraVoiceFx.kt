/*
 * Voice effects the DSP can select, each with a display label.
 */
package com.talvavel.breakmonster

enum class TeraVoiceFx(
    val label: String
) {
    DELAY("DELAY"),
    REVERB("REVERB"),
    CHORUS("CHORUS"),
    FREQUENCY_SHIFTER("FX"),
    T_REX("T-REX"),
    ALIEN("ALIEN"),
    GHOST("GHOST")
}
