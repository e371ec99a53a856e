/*
 * Clamps text-to-speech rates to 0.5–1.5 and substitutes 1.0 for NaN or infinite values. It also
 * formats a rate as a rounded percent (1.234 gives 123) or as a two-decimal string in the root
 * locale.
 */
package com.talvavel.breakmonster

import java.util.Locale
import kotlin.math.roundToInt

/** TTS speech rate limits: rates are clamped to the 0.5-1.5 range. */
internal const val TERA_TTS_DEFAULT_RATE = 1.0f
internal const val TERA_TTS_MAX_RATE = 1.5f
internal const val TERA_TTS_MIN_RATE = 0.5f

internal fun normalizeTeraSpeechRate(rate: Float): Float =
    if (rate.isFinite()) rate.coerceIn(TERA_TTS_MIN_RATE, TERA_TTS_MAX_RATE) else TERA_TTS_DEFAULT_RATE

internal fun teraSpeechRatePercent(rate: Float): Int =
    (normalizeTeraSpeechRate(rate) * 100f).roundToInt()

internal fun teraSpeechRateMultiplier(rate: Float): String =
    String.format(Locale.ROOT, "%.2f", normalizeTeraSpeechRate(rate))
