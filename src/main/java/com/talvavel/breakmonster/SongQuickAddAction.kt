package com.talvavel.breakmonster

/** While selecting, runs the swipe add-to-playlist action; otherwise quick-adds this single track. */
internal class SongQuickAddAction(
    private val selecting: Boolean,
    private val onSwipeAddToPl: (() -> Unit)?,
    private val onQuickUpSingle: (BreakPlaylistEntry, Int) -> Unit,
    private val song: TalvavelDiscovery.Track,
) : Function0<Unit> {
    override fun invoke() {
        if (selecting) {
            // If no swipe action was supplied, a tap while selecting does nothing.
            onSwipeAddToPl?.invoke()
        } else {
            // Passes the same -13 that SongDropAction passes.
            onQuickUpSingle(BreakPlaylistEntry(song.title, song.url, true, sourceKind = "TERA_HOME_DISCOVERY", videoId = song.id), -13)
        }
    }
}
