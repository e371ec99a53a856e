/*
 * Turns now-playing text into receiver titles: control characters become spaces, the text is
 * trimmed, cleaned and capped at 240 characters, and null gives "".
 */
package com.talvavel.breakmonster

object ReceiverNowPlaying {
    fun clean(value: String?): String {
        val control = Regex("[\\p{Cntrl}]+")
        // Blank input short-circuits to "" before the visible-title cleanup
        return (value ?: "").replace(control, " ").trim().takeIf { it.isNotBlank() }?.let(TeraVisibleTitle::clean)?.take(240) ?: ""
    }
    /**
     * Cast prefers the radio now-playing text, then the track name, then "TERAPHON"; the DLNA
     * title skips radio text.
     */
    fun castTitle(source: BreakPlaybackService.Snapshot): String = clean(source.radioNowPlaying).ifBlank { clean(source.trackName) }.ifBlank { "TERAPHON" }
    fun dlnaTitle(source: BreakPlaybackService.Snapshot): String = clean(source.trackName).ifBlank { "TERAPHON" }
}
