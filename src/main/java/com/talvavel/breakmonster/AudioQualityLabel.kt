/*
 * Turns a format string and a bitrate into a short codec badge; any bitrate above 320 kbps shows
 * as "HQ", whatever the format.
 */
package com.talvavel.breakmonster

object AudioQualityLabel {
    /**
     * For example, ("audio/flac", 900_000) gives "HQ" and ("FLAC", 0) gives "FLAC". Unknown
     * formats give an empty string.
     */
    fun describe(format: String, bitrateBps: Long): String {
        // Exactly 320_000 bps is not counted as HQ.
        if (bitrateBps > 320_000L) return "HQ"
        return when (format.lowercase()) {
            "audio/mpeg", "audio/mp3", "mp3", "mpeg" -> "MP3"
            "audio/mp4", "audio/mp4a-latm", "audio/aac", "aac", "m4a" -> "AAC"
            "audio/flac", "audio/x-flac", "flac" -> "FLAC"
            "audio/l16", "pcm" -> "PCM"
            "audio/raw", "audio/wav", "audio/x-wav",
            "audio/vnd.wave", "wav", "wave" -> "WAV"
            "audio/ogg", "audio/vorbis", "ogg", "vorbis" -> "OGG"
            "audio/opus", "opus" -> "OPUS"
            "audio/alac", "alac" -> "ALAC"
            "audio/aiff", "audio/x-aiff", "aiff" -> "AIFF"
            "audio/x-ms-wma", "wma" -> "WMA"
            else -> ""
        }
    }
}
