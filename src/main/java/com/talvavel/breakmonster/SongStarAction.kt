package com.talvavel.breakmonster

/** Star toggle on a discovery row. */
internal class SongStarAction(
    private val onStarDiscovery: (TalvavelDiscovery.Track, Boolean) -> Unit,
    private val song: TalvavelDiscovery.Track,
) : Function1<Boolean, Unit> {
    /**
     * starred is the new star state, passed on unchanged with this track.
     */
    override fun invoke(starred: Boolean) {
        onStarDiscovery(song, starred)
    }
}
