package com.talvavel.breakmonster

import kotlin.math.abs

internal object TeraMicInputPolicy {
    /** True when any available input is neither the built-in mic nor the telephony input. */
    fun needsExplicitBuiltInCapture(
        availableInputTypes: List<Int>,
        builtInMicType: Int,
        telephonyType: Int,
    ): Boolean = availableInputTypes.any { it != builtInMicType && it != telephonyType }

    /** Linear PCM16 is little-endian; bytes at index and index + 1 form one sample. */
    fun hasAudiblePcm(pcm: ByteArray, count: Int, threshold: Int = 0x019A): Boolean {
        // The count is clamped to the buffer and its low bit cleared, so a trailing odd byte is
        // never read as half a sample.
        val safeBytes = count.coerceIn(0, pcm.size) and 1.inv()
        var index = 0
        while (index + 1 < safeBytes) {
            // toShort sign-extends, so negative samples count. abs(-32768) stays 32768 as an Int.
            val sample = abs(
                ((pcm[index + 1].toInt() shl 8) or (pcm[index].toInt() and 0xFF)).toShort().toInt(),
            )
            if (sample >= threshold) return true
            index += 2
        }
        return false
    }
}
