/*
 * Pairs an effect with its depth, which validVoiceFx clamps to 0..1.
 */
package com.talvavel.breakmonster

data class TeraVoiceFxSetting(
    val effect: TeraVoiceFx,
    val depth: Float
)
