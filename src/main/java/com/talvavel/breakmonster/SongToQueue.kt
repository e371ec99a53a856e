package com.talvavel.breakmonster

/**
 * Holds a title, URL and id together, visible only in this file.
 */
private data class SongToQueue(val title: String, val url: String, val id: String)
