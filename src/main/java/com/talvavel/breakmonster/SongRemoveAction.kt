package com.talvavel.breakmonster

/** Removes the playlist entry for this discovery track. */
internal class SongRemoveAction(
    private val onRemove: (BreakPlaylistEntry) -> Unit,
    private val song: TalvavelDiscovery.Track,
) : Function0<Unit> {
    override fun invoke() {
        // Uses the same fields and source tag as the entry SongTapAction selects.
        onRemove(BreakPlaylistEntry(song.title, song.url, true, sourceKind = "TERA_HOME_DISCOVERY", videoId = song.id))
    }
}
