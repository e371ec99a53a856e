/*
 * Small rules for choosing and matching playback sources; unknown page names map to the search
 * context.
 */
package com.talvavel.breakmonster

object TeraPlaybackSourcePolicy {
    fun usesQueueNext(owner: Int?, queueIndex: Int): Boolean =
        owner == queueIndex

    fun contextForUnstored(page: String): String = when (page) {
        "HOME" -> "TALVAVEL:HOME"
        "LOCAL" -> "TALVAVEL:LOCAL"
        "RADIO" -> "TALVAVEL:RADIO"
        else -> "TALVAVEL:SEARCH"
    }

    /**
     * A null or blank expected source never matches.
     */
    fun matchesActiveSource(expected: String?, audible: String?): Boolean =
        !expected.isNullOrBlank() && expected == audible
}
