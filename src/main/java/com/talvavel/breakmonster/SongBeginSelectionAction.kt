/*
 * Wraps a discovery track as a playlist entry with source kind TERA_HOME_DISCOVERY and its video
 * id, then passes it to the begin-selection callback.
 */
package com.talvavel.breakmonster

/** Begins selection with this track. */
internal class SongBeginSelectionAction(
    private val onBeginSelection: (BreakPlaylistEntry) -> Unit,
    private val song: TalvavelDiscovery.Track,
) : Function0<Unit> {
    override fun invoke() {
        onBeginSelection(BreakPlaylistEntry(song.title, song.url, true, sourceKind = "TERA_HOME_DISCOVERY", videoId = song.id))
    }
}
