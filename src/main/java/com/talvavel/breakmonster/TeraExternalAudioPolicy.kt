/*
 * Maps file names and MIME types to supported audio extensions, and reads a cached subscription
 * record from private preferences.
 */
package com.talvavel.breakmonster

import android.content.Context
import java.util.Locale

object TeraExternalAudioPolicy {
    val extensions = setOf("mp3", "wav", "wave", "m4a", "aac", "flac", "ogg", "opus", "amr")
    val mimeExtensions = mapOf(
        "audio/mpeg" to "mp3", "audio/mp3" to "mp3", "audio/x-mp3" to "mp3",
        "audio/wav" to "wav", "audio/x-wav" to "wav", "audio/wave" to "wav", "audio/vnd.wave" to "wav",
        "audio/flac" to "flac", "audio/x-flac" to "flac",
        "audio/mp4" to "m4a", "audio/x-m4a" to "m4a", "audio/m4a" to "m4a",
        "audio/aac" to "aac", "audio/aacp" to "aac", "audio/x-aac" to "aac",
        "audio/ogg" to "ogg", "application/ogg" to "ogg", "audio/opus" to "opus",
        "audio/amr" to "amr", "audio/amr-wb" to "amr")

    fun extension(name: String, type: String?): String? {
        val fromName = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        // The name's extension wins when it is listed. Otherwise the lowercased MIME type is
        // looked up. For example, "x.MP3" gives mp3, "x.bin" typed "Audio/MPEG" gives mp3, and
        // unknown values for both give null.
        return fromName.takeIf { it in extensions } ?: type?.let { mimeExtensions[it.lowercase(Locale.ROOT)] }
    }

    fun cachedProAccess(context: Context): Boolean {
        val prefs = context.getSharedPreferences("teraphon_commerce_v1", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val confirmed = prefs.getLong("confirmed_at", 0)
        // True only if the cache is active, was confirmed no more than 72 hours (259,200,000 ms)
        // ago and not in the future, and the current time is still before valid_until.
        return prefs.getBoolean("active", false) && confirmed > 0 && now >= confirmed && now - confirmed <= 72L * 60 * 60 * 1000 && now < prefs.getLong("valid_until", 0)
    }
}
