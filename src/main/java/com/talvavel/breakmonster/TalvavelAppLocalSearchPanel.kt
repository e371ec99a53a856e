/*
 * Draws a local search panel that filters the device catalog and a cached Billboard chart index by
 * one shared query, and plays or opens whichever result is tapped. The class holds many state
 * holders and collaborators that it only reads and writes, and the two private helpers pass them
 * on to the top-level playSong and persistPageDestination. When the user types or dictates,
 * localSearchText changes and recomposes the panel, which then recomputes the filtered device
 * items and the Billboard matches. A device row that is played takes the queue mutex, saves the
 * page destination, closes the panel and starts playback. A Billboard row either plays a matching
 * device file or hands off to openBillboardSong.
 */
package com.talvavel.breakmonster

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Each constructor value is an externally owned state holder or service. The panel keeps no state
 * of its own, so closing it, changing the query or changing the selection all happen by writing to
 * these shared holders.
 */
internal class TalvavelAppLocalSearchPanel(
    private val localSearchText: MutableState<String>,
    private val builtinDictation: TeraDeviceMicDictation,
    private val context: Context,
    private val announcementText: MutableState<String>,
    private val voicePermission: ManagedActivityResultLauncher<String, Boolean>,
    private val localCatalog: List<BreakItem>,
    private val model: BreakMonsterModel,
    private val localSearchOpen: MutableState<Boolean>,
    private val voiceSearchTarget: MutableState<String>,
    private val announcementVoicePrefix: MutableState<String>,
    private val billboardLocalIndex: MutableState<List<BillboardHiddenCatalog.SearchEntry>>,
    private val billboardLocalIndexBusy: MutableState<Boolean>,
    private val selectMultiple: MutableState<Boolean>,
    private val multiSaving: MutableState<Boolean>,
    private val songInfoOpen: MutableState<Boolean>,
    private val quickAddToPlPicker: MutableState<Boolean>,
    private val quickSingleEntry: MutableState<BreakPlaylistEntry?>,
    private val selectedTracks: MutableState<Map<String, BreakPlaylistEntry>>,
    private val rangeArmed: MutableState<Boolean>,
    private val rangeAnchorUri: MutableState<String?>,
    private val playlists: BreakPlaylistStore,
    private val combinedHome: List<TalvavelDiscovery.Track>,
    private val searchSong: MutableState<Boolean>,
    private val searchResults: MutableState<List<TalvavelDiscovery.Track>>,
    private val page: MutableState<String>,
    private val currentPlaylist: MutableIntState,
    private val deviceSearchText: MutableState<String>,
    private val hiddenRows: MutableState<Set<String>>,
    private val homeOwner: BreakMonsterModel,
    private val homeFileSearchText: MutableState<String>,
    private val pendingStarEpochs: MutableMap<String, Long>,
    private val scope: CoroutineScope,
    private val queueMutex: Mutex,
    private val queuePlayed: MutableSet<String>,
    private val listSearch: TeraInlineListSearch,
    private val listSearchKeyboard: SoftwareKeyboardController?,
    private val knownVideoIds: SnapshotStateMap<String, String>,
    private val pendingStarStates: SnapshotStateMap<String, Boolean>,
    private val queueMembership: State<Pair<HashSet<String>, HashSet<String>>>,
    private val notice: MutableState<String?>,
    private val sourcePlayed: MutableSet<String>,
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
    private val autoMixBeforeFx: MutableState<Boolean?>,
    private val radioItems: MutableState<List<RadioStation>>,
    private val undoRemoval: MutableState<TeraPendingRemoval?>,
    private val searchRevision: MutableIntState,
    private val sourceKnown: MutableState<Boolean>,
    private val pendingSourceUri: MutableState<String?>,
    private val playbackBaseItems: MutableState<List<BreakItem>>,
    private val baseCursor: MutableIntState,
    private val playbackOwner: MutableState<Int>,
    private val queueSyncPending: MutableState<Boolean>,
    private val pendingSyncOwner: MutableIntState,
    private val quickSingleSource: MutableIntState,
    private val undoSecondsRemaining: MutableIntState,
    private val undoBlankFlash: MutableState<Boolean>,
    private val batchSwipeReveal: MutableFloatState,
    private val billboardResolved: SnapshotStateMap<String, TalvavelDiscovery.Track>,
    private val audibleVideoId: String,
    private val billboardYear: MutableIntState,
    private val billboardTracks: MutableState<List<BillboardHiddenCatalog.ChartTrack>>,
    private val billboardResolving: MutableState<String?>,
) {
    // Binds the panel's shared state into the long argument list of the top-level playSong
    // overload, so that callers inside the panel pass only the entry and the immediate flag.
    private fun playSong(entry: BreakPlaylistEntry, immediate: Boolean) = playSong(
        localCatalog, localSearchText, playlists, combinedHome, sourcePlayed, queuePlayed, model, notice, playbackIntentEpoch,
        billboardPrefetchJob, billboardNextPending, playlistMergeSources, popup, manualFaderDragging, manualFaderAwaitingRelease,
        crossfader, autoMix, crossfadeSeconds, pitchSemitones, selectedFx, selectedLoop, fxStatus, autoMixBeforeFx, page, radioItems,
        homeOwner, searchResults, undoRemoval, searchRevision, sourceKnown, pendingSourceUri, playbackBaseItems, baseCursor,
        playbackOwner, queueSyncPending, pendingSyncOwner, knownVideoIds, pendingStarEpochs, pendingStarStates, scope, queueMutex,
        context, entry, immediate,
    )

    // Forwards to the top-level persistPageDestination using this panel's context, page and query
    // state. The two flags pass through unchanged.
    private fun persistPageDestination(editBooleans: Boolean, editStrings: Boolean) =
        persistPageDestination(context, page, localSearchText, editBooleans, editStrings)

    // Recomposes when any state read here changes, such as the query, the selection, the Billboard
    // index or its busy flag. The derived lists are kept in remember blocks so they are recomputed
    // only when their keys change.
    @Composable
    operator fun invoke() {
                    // The card takes 96% of the available width and 88% of the height. The
                    // LazyColumn below fills the space left over inside it.
                    Column(Modifier.fillMaxWidth(.96f).fillMaxHeight(.88f).background(TeraSurface, RoundedCornerShape(15.dp)).padding(14.dp)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text(AppLanguage.text("LOCAL SEARCH"), color = TeraText, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                            // Closing only clears localSearchOpen, so the query text and any
                            // selection remain in their shared holders.
                            TeraTextButton("CLOSE ✕", { localSearchOpen.value = false })
                        }
                        // Both the change callback and the submit callback write the raw text, so
                        // submitting does not trigger a separate search step. The mic action
                        // starts dictation with the "LOCAL" tag, passing voicePermission in case a
                        // permission request is needed.
                        TeraSearchInput(localSearchText.value, { localSearchText.value = it }, "Device + BMQ files", { localSearchText.value = it }, {
                            startVoiceSearch(builtinDictation, context, voicePermission, voiceSearchTarget, announcementText, announcementVoicePrefix, "LOCAL")
                        })
                        // The filter reruns only when the catalog instance or the query text
                        // changes. A new list with equal contents still counts as a change,
                        // because remember compares its keys with equals and List equality depends
                        // on the contents.
                        val filtered = remember(localCatalog, localSearchText.value) { TeraLocalSearch.filter(localCatalog, localSearchText.value) }
                        val cachedBillboardIndex = billboardLocalIndex.value
                        // The result is keyed on the cached index snapshot read just above, so
                        // replacing billboardLocalIndex with a new list triggers a re-filter.
                        val billboardMatches = remember(cachedBillboardIndex, localSearchText.value) {
                            // A blank query shows no Billboard rows at all, even though the device
                            // list may still show every item for an empty query.
                            if (localSearchText.value.isBlank()) emptyList()
                            else cachedBillboardIndex.filter {
                                // Each chart entry is matched against its label plus a synthetic
                                // string such as "Billboard 1985 7", built from its year and rank.
                                // A query like "billboard 1985" can therefore match on year or
                                // rank even when the label does not.
                                TeraLocalSearch.matches(it.track.label, "Billboard ${it.year} ${it.track.rank}", localSearchText.value)
                            }
                        }
                        // One bar covers two separate kinds of work: the model loading and the
                        // Billboard index being built.
                        if (model.loading || billboardLocalIndexBusy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                        if (selectMultiple.value) {
                            // Only the filtered device items count toward the header total.
                            // Billboard matches are excluded, because they are hidden while in
                            // multi-select.
                            val visibleSourceCount = filtered.size
                            // The exit and select-all actions are ignored while multiSaving is
                            // true. The all-selected flag is false when nothing matches, because
                            // of the isNotEmpty guard, and otherwise requires every visible device
                            // URI to be present in selectedTracks.
                            TeraMultiSelectHeader(
                                "LOCAL SEARCH",
                                visibleSourceCount,
                                true,
                                { if (!multiSaving.value) exitSongSelection(songInfoOpen, quickAddToPlPicker, quickSingleEntry, selectMultiple, selectedTracks, rangeArmed, rangeAnchorUri) },
                                selectedTracks.value.size,
                                { if (!multiSaving.value) toggleSelectionAll(localCatalog, playlists, model, combinedHome, searchSong, searchResults, localSearchOpen, localSearchText, page, currentPlaylist, deviceSearchText, hiddenRows, homeOwner, homeFileSearchText, selectedTracks, rangeArmed, rangeAnchorUri) },
                                { songInfoOpen.value = true },
                                filtered.isNotEmpty() && filtered.all { selectedTracks.value.containsKey(it.file.uri.toString()) },
                            )
                        }
                        // weight(1f) lets the list take the height left under the header, the
                        // input and the optional progress bar.
                        LazyColumn(Modifier.weight(1f)) {
                            // Keys carry a "local:" prefix, while Billboard rows use "billboard:",
                            // so the two item kinds in this one LazyColumn cannot collide. A row
                            // is marked current only if it is the same instance as model.current
                            // and the model is not in background.
                            itemsIndexed(
                                filtered,
                                key = { _, item -> "local:${item.file.uri}" },
                            ) { _, browserItem -> BreakBrowserRow(browserItem, browserItem === model.current && !model.background, currentPlaylist.intValue == playlists.queueIndex, selectMultiple = selectMultiple.value, selected = selectedTracks.value.containsKey(browserItem.file.uri.toString()), rangeSelectionArmed = rangeArmed.value, onLongSelect = {
                                if (!multiSaving.value) {
                                    // Once in multi-select, a long press goes to range or toggle
                                    // handling. Otherwise it enters multi-select, starting with
                                    // this item wrapped as a device entry. Nothing happens while a
                                    // save is running.
                                    if (selectMultiple.value) handleSelectionLongPress(browserItem, selectedTracks, rangeArmed, rangeAnchorUri)
                                    else startSongSelection(BreakPlaylistEntry.device(browserItem), selectMultiple, selectedTracks, rangeArmed, rangeAnchorUri)
                                }
                            }, onStar = {}, onPlay = {
                                scope.launch {
                                    // Song plays are serialized through the queue mutex.
                                    queueMutex.withLock {
                                        // The row may no longer be valid. When resolveStaleSong
                                        // returns null, nothing is saved, the panel stays open and
                                        // nothing plays.
                                        val item = resolveStaleSong(browserItem, filtered, combinedHome, page, searchSong, searchResults, context, currentPlaylist, model, listSearch, deviceSearchText, hiddenRows, homeOwner, homeFileSearchText, sourcePlayed)
                                        if (item != null) {
                                            // The destination is saved before the panel closes and
                                            // playback starts, so the saved page state reflects
                                            // the search context the play came from.
                                            persistPageDestination(editBooleans = true, editStrings = true)
                                            localSearchOpen.value = false
                                            // Playback starts inside the queue lock, so this call
                                            // finishes before another queued play from this panel
                                            // can run.
                                            playSong(
                                                item,
                                                true
                                            )
                                        }
                                    }
                                }
                            }) }
                            // Billboard rows are hidden in multi-select, because they have no
                            // device URI to select. A cached resolution is looked up by "year:key"
                            // and dropped when its id equals audibleVideoId. Opening a row shows
                            // that year's chart, built from the cached index: for example, three
                            // 1985 entries sharing two keys yield two tracks.
                            if (!selectMultiple.value) itemsIndexed(
                                billboardMatches,
                                key = { _, entry -> "billboard:${entry.year}:${entry.track.key}" }
                            ) { _, match ->
                                BillboardLocalSearchRow(
                                    match = match,
                                    resolved = billboardResolved["${match.year}:${match.track.key}"]?.takeIf { it.id != audibleVideoId },
                                    knownVideoIds = knownVideoIds,
                                    pendingStarStates = pendingStarStates,
                                    deviceRemovalPending = isNavigationQueuedVideo(queueMembership, match.track.bundledVideoId).second,
                                    onOpen = {
                                        popup.value = null
                                        billboardYear.intValue = match.year
                                        billboardTracks.value = cachedBillboardIndex.filter { it.year == match.year }.map { it.track }.distinctBy { it.key }
                                        localSearchOpen.value = false
                                        page.value = "BILLBOARD"
                                    },
                                    onPlay = {
                                        val localMatch = filtered.firstOrNull {
                                            // The search looks only at the currently filtered
                                            // device items, comparing each with the chart track's
                                            // bundled video id and label.
                                            songIdentityMatches(it, match.track.bundledVideoId, match.track.label)
                                        }
                                        if (localMatch != null) {
                                            // A device file that matches is played directly as a
                                            // device entry, so no Billboard resolution is started.
                                            playSong(BreakPlaylistEntry.device(localMatch), true)
                                            // The panel closes after playback is started here,
                                            // whereas the openBillboardSong branch is given a
                                            // setter to close it itself.
                                            localSearchOpen.value = false
                                        } else openBillboardSong(
                                            match,
                                            scope,
                                            playbackIntentEpoch,
                                            billboardPrefetchJob,
                                            billboardNextPending,
                                            playlistMergeSources,
                                            billboardResolved,
                                            context,
                                            playlists,
                                            model,
                                            queuePlayed,
                                            combinedHome,
                                            searchResults,
                                            page,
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
                                            { localSearchOpen.value = it },
                                            radioItems,
                                            homeOwner,
                                            undoRemoval,
                                            searchRevision,
                                            notice,
                                            knownVideoIds,
                                            sourcePlayed,
                                            sourceKnown,
                                            pendingSourceUri,
                                            playbackBaseItems,
                                            baseCursor,
                                            playbackOwner,
                                            queueSyncPending,
                                            pendingSyncOwner,
                                        )
                                    },
                                )
                            }
                        }
                    }
    }
}
