/*
 * Maps the playing URI to a row position in each page's list, or -1 when nothing matches. On the
 * home and local pages a set radioUrl takes row 0 and pushes song rows down by one.
 */
package com.talvavel.breakmonster

import android.net.Uri

/** Finds the position of the playing item within the lists shown on each page. */
object TeraNowPlayingIndex {
    /**
     * Uses the BmqCodec result first. Otherwise it takes an 11-character id from a ".bmq" file
     * name, e.g. ".../abcdefghijk.bmq" gives "abcdefghijk".
     */
    fun videoId(uri: String?): String? = uri?.let(BmqCodec::extractId) ?: runCatching {
        Uri.parse(uri.orEmpty()).lastPathSegment
            ?.takeIf { it.endsWith(".bmq", true) }
            ?.substringBeforeLast('.')
            ?.takeIf { it.length == 11 && it.all { c -> c.isLetterOrDigit() || c == '_' || c == '-' } }
    }.getOrNull()

    fun home(uri: String?, videoId: String?, songs: List<TalvavelDiscovery.Track>,
             radioUrl: String?): Int = when {
        uri == null -> -1
        radioUrl == uri -> 0
        // Songs match by video id; a match at index 2 with radio present gives row 3.
        songs.indexOfFirst { it.id == videoId }.let { it >= 0 } ->
            songs.indexOfFirst { it.id == videoId } + if (radioUrl != null) 1 else 0
        else -> -1
    }

    fun stored(uri: String?, songs: List<BreakPlaylistEntry>?): Int =
        if (uri == null || songs == null) -1 else songs.indexOfFirst { it.uri == uri }

    fun local(uri: String?, songs: List<BreakItem>, folderCount: Int, radioUrl: String?): Int = when {
        uri == null -> -1
        radioUrl == uri -> 0
        // Folder rows come before songs, so song 0 with 3 folders and radio gives row 4.
        songs.indexOfFirst { it.file.uri.toString() == uri }.let { it >= 0 } ->
            songs.indexOfFirst { it.file.uri.toString() == uri } + folderCount + if (radioUrl != null) 1 else 0
        else -> -1
    }
}
