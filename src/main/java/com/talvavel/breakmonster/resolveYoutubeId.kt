/*
 * Asks the playlist store for the YouTube id tied to a URI.
 */
package com.talvavel.breakmonster

suspend fun resolveYoutubeId(
    playlists: BreakPlaylistStore,
    uri: String,
): String? = playlists.youtubeIdForUri(uri)
