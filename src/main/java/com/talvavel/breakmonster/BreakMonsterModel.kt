package com.talvavel.breakmonster

private val referenceExtensions = setOf("yt", "bmq")

val localPlayableExtensions = setOf(
    "mp3", "wav", "wave", "m4a", "aac", "flac", "ogg", "opus", "amr",
    "mp4", "m4v", "mov", "3gp", "3g2",
    "mkv", "webm", "avi",
    "ts", "m2ts",
    "mpeg", "mpg"
)

val importSidecarExtensions = setOf(
    "txt", "lrc", "srt", "cdg",
    "lyr", "lyr3",
    "mid", "midi", "kar"
)
private val localAudioServiceExtensions = setOf(
    "mp3", "wav", "wave", "m4a", "aac", "flac", "ogg", "opus", "amr"
)

fun BreakItem.isAudioServiceTrack(): Boolean =
    if (isYoutube) {
        extension in referenceExtensions
    } else {
        // Order matters. A content URI with a video extension such as mp4 returns false before the
        // content-scheme fallback.
        if (file.uri.scheme in setOf("http", "https")) {
            true
        } else if (extension in localAudioServiceExtensions) {
            true
        } else if (extension in localPlayableExtensions) {
            false
        } else if (file.uri.scheme == "content") {
            true
        } else {
            false
        }
    }

// Titles that are only a duration label, e.g. "3:45" or "♪ 1:02:03".
private val youtubeDurationLabel =
    Regex("(?i)^(?:[♪♫▶]\\s*)?\\d{1,3}(?:[:.]\\d{2}){1,2}(?:\\s*\\.bmq)?$")

fun youtubeSongName(artist: String?, title: String?): String? {
    // Returns null for a blank title, a bare "YouTube", or a duration-only label.
    val cleanTitle = title?.trim()
        ?.takeIf { it.isNotBlank() && !it.equals("YouTube", true) && !youtubeDurationLabel.matches(it) }
        ?: return null
    val cleanArtist = artist?.trim().orEmpty()
    // Keeps the title unchanged when there is no artist, the title starts with the artist, or it
    // already has a dash separator. For example, ("Adele", "Hello") gives "Adele - Hello".
    if (cleanArtist.isBlank() ||
        cleanTitle.startsWith(cleanArtist, true) ||
        Regex("\\s[-–—]\\s").containsMatchIn(cleanTitle)
    ) {
        return cleanTitle
    }
    return "$cleanArtist - $cleanTitle"
}
