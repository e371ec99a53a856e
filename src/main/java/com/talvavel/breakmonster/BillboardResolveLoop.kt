/*
 * Turns Billboard chart tracks into playable items one at a time and adds them to the live
 * playlist once the playback service shows the expected playlist context playing. The loop stops
 * when the coroutine is cancelled or when playbackIntentEpoch moves past metadataGeneration, and
 * it checks both before and after each lookup. Items collect in the caller-owned resolved list,
 * and knownBillboardVideoIds maps each item URI to its video id. resolveBillboardReference
 * remembers each hit per year and chart key in billboardResolvedTracks.
 */
package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.resolveBillboardSongLoop(
    ordered: List<BillboardHiddenCatalog.ChartTrack>,
    metadataGeneration: Long,
    currentYear: Int,
    appContext: Context,
    knownBillboardVideoIds: SnapshotStateMap<String, String>,
    resolved: MutableList<BreakItem>,
    expectedPlaylistContext: String,
    model: BreakMonsterModel,
    playbackIntentEpoch: MutableLongState,
    billboardResolvedTracks: SnapshotStateMap<String, TalvavelDiscovery.Track>,
    playbackSourceItems: MutableState<List<BreakItem>>,
    waitingForBillboardAudio: MutableState<Boolean>,
    terminalNotice: MutableState<String?>
) {
    // The first ordered track is skipped, so only the tracks after it are resolved here.
    for (track in ordered.drop(1)) {
        if (!isActive || metadataGeneration != playbackIntentEpoch.longValue) {
            break
        }
        val remote = try {
            resolveBillboardReference(billboardResolvedTracks, appContext, track, currentYear)
        } catch (error: Exception) {
            BlackBox.log("BILLBOARD LOOKUP year=$currentYear rank=${track.rank}: ${error.message}")
            null
        }
        // The lookup suspends, so the intent is checked again before its result is used.
        if (!isActive || metadataGeneration != playbackIntentEpoch.longValue) {
            break
        }
        if (remote == null) continue
        val item = TeraDiscoveryPlayback.item(appContext, remote)
        val uri = item.file.uri.toString()
        knownBillboardVideoIds[uri] = remote.id
        // A duplicate URI is not added twice, but its entry in the URI-to-id map is still
        // overwritten.
        if (resolved.none { it.file.uri.toString() == uri }) resolved.add(item)
        // Poll (up to 150 times) until the active deck is playing this playlist context.
        var session = BreakPlaybackService.snapshot
        var retries = 0
        // 150 polls at 100 ms each allow about 15 seconds of waiting per track.
        while (
            isActive &&
            metadataGeneration == playbackIntentEpoch.longValue &&
            retries < 150 &&
            (!session.sessionActive || !session.deckAReady ||
                !TeraPlaybackSourcePolicy.matchesActiveSource(expectedPlaylistContext, session.audiblePlaylistContext))
        ) {
            delay(100)
            session = BreakPlaybackService.snapshot
            retries += 1
        }
        // After a timeout the item stays in resolved but is not published, so it goes out with the
        // next track that does match.
        if (!session.sessionActive || !session.deckAReady ||
            !TeraPlaybackSourcePolicy.matchesActiveSource(expectedPlaylistContext, session.audiblePlaylistContext) ||
            !isActive ||
            metadataGeneration != playbackIntentEpoch.longValue
        ) {
            continue
        }
        playbackSourceItems.value = resolved.toList()
        model.refreshActivePlaylist(expectedPlaylistContext, resolved.toList())
        // While still waiting for audio, any item whose URI differs from the playing track makes
        // playback skip ahead to the newly resolved audio.
        if (waitingForBillboardAudio.value &&
            resolved.any { it.file.uri.toString() != session.trackUri }
        ) {
            waitingForBillboardAudio.value = false
            BreakPlaybackService.next()
        }
    }
    // The terminal notice is set only when the intent is still current and audio never arrived, so
    // a superseded loop leaves it unchanged.
    if (metadataGeneration == playbackIntentEpoch.longValue &&
        waitingForBillboardAudio.value
    ) {
        waitingForBillboardAudio.value = false
        terminalNotice.value = "No further verified Billboard audio"
    }
}

/**
 * A chart track's playable YouTube track: the one resolved this session, else the cached or bundled
 * BMQ id, else the first YouTube search hit whose audio resolves, which is then cached.
 */
internal suspend fun resolveBillboardReference(
    resolved: SnapshotStateMap<String, TalvavelDiscovery.Track>,
    context: Context,
    track: BillboardHiddenCatalog.ChartTrack,
    year: Int,
): TalvavelDiscovery.Track? {
    // The year and the chart key together form the key, so year 1999 with key k gives "1999:k".
    val key = "$year:${track.key}"
    resolved[key]?.let { return it }
    val found = BillboardHiddenCatalog.cachedVideoId(context, year, track)
        ?.let { TalvavelDiscovery.Track(it, track.label, TeraDiscoveryPlayback.url(it)) }
        ?: TalvavelDiscovery(context).start("${track.artist} ${track.song}", false).songs.firstOrNull { song ->
            withContext(Dispatchers.IO) { runCatching { ProStreamResolver.resolveAudio(song.id) }.isSuccess }
        }?.also { BillboardHiddenCatalog.cacheVideoId(context, year, track, it.id) }
    // Misses are not stored, so a later call for the same track tries the lookup again.
    found?.let { resolved[key] = it }
    return found
}
