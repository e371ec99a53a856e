/*
 * Returns the selected title, else the resolved song name for the video (a failure counts as
 * none), else "YouTube - " plus the id.
 */
package com.talvavel.breakmonster

class SongTitleResolver(
    private val selectedTitle: String?,
    private val videoId: String
) {
    fun resolve(): String {
            return selectedTitle
                ?: runCatching { ProStreamResolver.resolveSongName(videoId) }.getOrNull()
                ?: "YouTube - $videoId"
        }
}
