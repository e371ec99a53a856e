/*
 * Turns song and playlist counts into one progress fraction.
 */
package com.talvavel.breakmonster

data class BundledCatalogProgress(
    val completedSongs: Int,
    val totalSongs: Int,
    val completedPlaylists: Int,
    val totalPlaylists: Int
) {
    val showPlaylistCounter get() = totalPlaylists > 1
    /**
     * Songs and playlists count alike: 3/4 songs with 0/1 playlists gives 0.6, and zero totals
     * give 0.
     */
    val fraction get() = (totalSongs + totalPlaylists).takeIf { it > 0 }?.let {
        (completedSongs + completedPlaylists).toFloat() / it.toFloat()
    }?.coerceIn(0f, 1f) ?: 0f
}
