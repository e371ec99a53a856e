package com.talvavel.breakmonster

class BreakPlaylistStore {
    fun addTemporaryRadio(station: RadioStation, targetIndex: Int = queueIndex): BreakPlaylistEntry {
        require(isAvailable(targetIndex))
        val list = lists[targetIndex]
        val entry = BreakPlaylistEntry(
            name = station.name,
            uri = station.url,
            youtube = false,
            sourceKind = "RADIO_TEMP",
            sourceContext = station.stationUuid,
        )
        // An existing row for this URL is removed first, so the station is moved rather than
        // duplicated. Because removal happens before the playing index is found, the insert
        // position stays correct. If the station was itself the playing track, it is appended at
        // the end.
        val existing = list.indexOfFirst { it.uri == station.url }
        if (existing >= 0) list.removeAt(existing)
        // Insert right after the currently playing track, or at the end.
        val trackUri = BreakPlaybackService.snapshot.trackUri
        val playing = list.indexOfFirst { it.uri == trackUri }
        list.add(if (playing >= 0) playing + 1 else list.size, entry)
        // Keyed by URI, so re-adding the same station replaces its session row.
        sessionRadioRows.getOrPut(targetIndex) { LinkedHashMap() }[entry.uri] = entry
        return entry
    }
}
