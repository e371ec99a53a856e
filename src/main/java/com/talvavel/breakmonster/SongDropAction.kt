package com.talvavel.breakmonster

/** Drops this track at the given position. */
internal class SongDropAction(
    private val onDropSingle: (BreakPlaylistEntry, Int, Int) -> Unit,
    private val song: TalvavelDiscovery.Track,
) : Function1<Int, Unit> {
    /**
     * position is the drop position; -13 is the same value SongQuickAddAction passes.
     */
    override fun invoke(position: Int) {
        onDropSingle(BreakPlaylistEntry(song.title, song.url, true, sourceKind = "TERA_HOME_DISCOVERY", videoId = song.id), -13, position)
    }
}
