package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/**
 * One station row in a lazy list. Every state holder is kept only so a tap can pass it to
 * playRadio unchanged, in the order that call expects.
 */
class StationRowItem(
    private val station: RadioStation,
    private val audibleUri: String,
    private val playlists: BreakPlaylistStore,
    private val notice: MutableState<String>,
    private val page: MutableState<String>,
    private val radioOriginPage: MutableState<String>,
    private val currentPlaylist: MutableIntState,
    private val sessionRadioByPage: MutableState<Map<String, RadioStation?>>,
    private val combinedHome: List<TalvavelDiscovery.Track>,
    private val sourcePlayed: Set<String>,
    private val queuePlayed: Set<String>,
    private val model: BreakMonsterModel,
    private val playbackIntentEpoch: MutableLongState,
    private val billboardPrefetchJob: MutableState<Job?>,
    private val billboardNextPending: MutableState<Boolean>,
    private val playlistMergeSources: MutableState<List<Int>>,
    private val popup: MutableState<String?>,
    private val manualFaderDragging: MutableState<Boolean>,
    private val manualFaderAwaitingRelease: MutableState<Boolean>,
    private val crossfader: MutableFloatState,
    private val autoMix: MutableState<Boolean>,
    private val crossfadeSeconds: MutableIntState,
    private val pitchSemitones: MutableIntState,
    private val selectedFx: MutableIntState,
    private val selectedLoop: MutableState<Double?>,
    private val fxStatus: MutableState<String>,
    private val autoMixBeforeFx: MutableState<Boolean>,
    private val radioItems: MutableState<List<RadioStation>>,
    private val homeOwner: BreakMonsterModel,
    private val searchResults: MutableState<List<TalvavelDiscovery.Track>?>,
    private val undoRemoval: MutableState<TeraPendingRemoval?>,
    private val searchRevision: MutableIntState,
    private val sourceKnown: MutableState<Boolean?>,
    private val pendingSourceUri: MutableState<String?>,
    private val playbackBaseItems: MutableState<List<BreakItem>>,
    private val baseCursor: MutableIntState,
    private val playbackOwner: MutableState<Int?>,
    private val queueSyncPending: MutableState<Boolean>,
    private val pendingSyncOwner: MutableIntState,
    private val context: Context,
    private val favorites: RadioFavoritesStore,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val name = station.name
        val url = station.url
        val hiRes = station.flacCandidate

        // The row is marked active only when audibleUri equals station.url exactly, so a
        // differently written address for the same stream stays inactive. The trailing star
        // marks the station as a favourite.
        TalvavelSongRow(
            title = name,
            // Tapping the row starts playback of this station.
            onClick = {
                playRadio(
                    playlists,
                    notice,
                    page,
                    radioOriginPage,
                    currentPlaylist,
                    sessionRadioByPage,
                    combinedHome,
                    sourcePlayed,
                    queuePlayed,
                    model,
                    playbackIntentEpoch,
                    billboardPrefetchJob,
                    billboardNextPending,
                    playlistMergeSources,
                    popup,
                    manualFaderDragging,
                    manualFaderAwaitingRelease,
                    crossfader,
                    autoMix,
                    crossfadeSeconds,
                    pitchSemitones,
                    selectedFx,
                    selectedLoop,
                    fxStatus,
                    autoMixBeforeFx,
                    radioItems,
                    homeOwner,
                    searchResults,
                    undoRemoval,
                    searchRevision,
                    sourceKnown,
                    pendingSourceUri,
                    playbackBaseItems,
                    baseCursor,
                    playbackOwner,
                    queueSyncPending,
                    pendingSyncOwner,
                    context,
                    station,
                )
            },
            leading = "◉",
            playing = audibleUri == station.url,
            artUri = url,
            hiRes = hiRes,
            trailing = { TeraStationFavoriteContent(station, favorites)() },
        )
    }
}
