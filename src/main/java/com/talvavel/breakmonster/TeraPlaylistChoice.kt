/*
 * Carries an index plus title and detail strings for one playlist option.
 */
package com.talvavel.breakmonster

data class TeraPlaylistChoice(
    val index: Int,
    val title: String,
    val detail: String,
)
