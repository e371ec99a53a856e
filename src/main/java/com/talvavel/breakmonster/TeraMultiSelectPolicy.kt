package com.talvavel.breakmonster

/** Platform-independent list-selection rules. */
object TeraMultiSelectPolicy {
    /**
     * Removal is persistent only on QUEUE, PLAYLISTS, or HOME showing a saved playlist.
     */
    fun persistentRemoval(page: String, homeSavedPlaylist: Boolean) = page == "QUEUE" ||
        page == "PLAYLISTS" || (page == "HOME" && homeSavedPlaylist)

    fun toggle(selected: Set<String>, uri: String): Set<String> =
        if (uri in selected) selected - uri else selected + uri

    fun destinationIsNew(destination: Int, newPlaylistSentinel: Int) =
        destination == newPlaylistSentinel

    /** The selection is kept when the gesture was cancelled or found no destination. */
    fun keepSelectionAfterGesture(cancelled: Boolean, destination: Int?) =
        cancelled || destination == null
}
