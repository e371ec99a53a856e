/*
 * Holds one playlist row as a name, a uri string and flags, with source fields that have defaults.
 */
package com.talvavel.breakmonster

data class BreakPlaylistEntry(
    val name: String,
    val uri: String,
    val youtube: Boolean,
    val missing: Boolean = false,
    val sourceKind: String = "EXISTING_SELECTION",
    val sourcePlaylistIndex: Int = -1,
    val videoId: String? = null,
    val sourceContext: String = ""
) {
    /**
     * The source fields keep their defaults, so sourcePlaylistIndex stays -1.
     */
    companion object {
        /** A row for a song of the device library. */
        fun device(item: BreakItem) = BreakPlaylistEntry(item.name, item.file.uri.toString(), item.isYoutube)
    }
}
