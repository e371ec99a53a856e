package com.talvavel.breakmonster

/**
 * Returns where an incoming song that is already queued should go: right
 * after the audibly playing song, or its current position when no song in
 * the queue is audible. Returns -1 when the song is not queued.
 */
object TalvavelQueuePolicy {
    fun insertionIndex(
        uris: List<String>,
        audibleUri: String?,
        incomingUri: String
    ): Int {
        val existing = uris.indexOf(incomingUri)
        if (existing < 0) return -1
        // When audibleUri is null or not queued, indexOf gives -1 and the song keeps its current
        // position.
        val afterAudible = uris.indexOf(audibleUri).takeIf { it >= 0 }?.plus(1)
            ?: existing
        // With 3 uris and the audible song at index 2, this gives 3, clamped to 2.
        return afterAudible.coerceAtMost(uris.lastIndex)
    }
}
