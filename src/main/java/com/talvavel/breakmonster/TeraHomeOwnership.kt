package com.talvavel.breakmonster

/**
 * Describes what Home currently mirrors. The defaults are a STARTUP owner with no playlist (-1).
 * Kind is compared as a plain string, so a kind of "PLAYLISTS" with playlistIndex -1 is not a
 * saved playlist but still plays as PLAYLISTS.
 */
data class TeraHomeOwnership(
    val kind: String = "STARTUP",
    val name: String = "MUSIC",
    val playlistIndex: Int = -1,
    val items: List<BreakItem> = emptyList(),
    val discoveries: List<TalvavelDiscovery.Track> = emptyList(),
    val stations: List<RadioStation> = emptyList(),
    val billboardYear: Int = -1,
    val billboardTracks: List<BillboardHiddenCatalog.ChartTrack> = emptyList(),
) {
    val isStartup: Boolean get() = kind == "STARTUP"

    /** True only when Home mirrors a saved playlist. */
    val isSavedPlaylist: Boolean get() = kind == "PLAYLISTS" && playlistIndex >= 0

    /**
     * SEARCH, LOCAL, RADIO and PLAYLISTS play as their own page; every other
     * kind plays as HOME.
     */
    val playbackPage: String
        get() = when (kind) {
            "SEARCH", "LOCAL", "RADIO", "PLAYLISTS" -> kind
            else -> "HOME"
        }
}
