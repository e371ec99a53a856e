package com.talvavel.breakmonster

/** Tap on a discovery row: selects the track while selecting, otherwise plays it. */
internal class SongTapAction(
    private val selecting: Boolean,
    private val onSelect: (BreakPlaylistEntry) -> Unit,
    private val song: TalvavelDiscovery.Track,
    private val onPlayDiscovery: (TalvavelDiscovery.Track) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // Builds the same entry, with the same source tag, as the other discovery row actions for
        // this track.
        if (selecting) onSelect(BreakPlaylistEntry(song.title, song.url, true, sourceKind = "TERA_HOME_DISCOVERY", videoId = song.id)) else onPlayDiscovery(song)
    }
}
