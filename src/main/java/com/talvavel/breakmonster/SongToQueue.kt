package com.talvavel.breakmonster

/**
 * Holds a title, URL and id together, shared by the discovery row actions and discoverySong.
 */
internal data class SongToQueue(val title: String, val url: String, val id: String)
