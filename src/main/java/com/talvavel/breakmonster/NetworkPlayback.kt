/*
 * Immutable snapshot of whether playback is active, with optional uri and title.
 */
package com.talvavel.breakmonster

data class NetworkPlayback(val playing: Boolean, val uri: String? = null, val title: String? = null)
