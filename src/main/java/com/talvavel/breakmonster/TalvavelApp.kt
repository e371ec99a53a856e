/*
 * Builds the app's main Compose screen and ties it to the shared playlist store, the playback
 * service's snapshot and the model. TalvavelApp remembers many state holders once and hands the
 * same instances to the row, handler and action objects, so selection, undo, mixer, queue-sync and
 * search state set by one is seen by the others. Effects keyed on state run the timed and
 * background work: polling the snapshot, undo countdowns, queue sync, Billboard loading and HOME's
 * feed. The page value chooses what the central list shows, and popups and dialogs are composed
 * after the main column.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * The pages of the top navigation; FX and MIX open their panels as popups over the page. HOME is the
 * page the policies name (TeraPlaybackSourcePolicy, TeraMultiSelectPolicy, TeraSongMoveListAutoScroll) and
 * TeraIcons draws: the home discovery list.
 */
internal val talvavelAppDestinations = listOf("HOME", "FX", "MIX", "RADIO", "QUEUE", "PLAYLISTS", "BILLBOARD")

/**
 * The main screen: top navigation, the open playlist or the queue, the playlist picker, multi-select,
 * removal with undo and the overflow menu. [incomingCloudUri] is a save-playlist link handed over by
 * TalvavelActivity; [onCloudConsumed] clears it once handled.
 */
@Composable
fun TalvavelApp(model: BreakMonsterModel, incomingCloudUri: Uri?, onCloudConsumed: () -> Unit, teraUpdater: TeraUpdateManager) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Taken from BreakPlaylistStore.shared once. Every handler, row and dialog below receives this
    // same store instance.
    val playlists = remember { BreakPlaylistStore.shared(context) }
    val favorites = remember { RadioFavoritesStore.shared(context) }
    // This is null when the context is not a TalvavelActivity. The dropdown menu's content and the
    // Wi-Fi notice collector below then skip their work.
    val commerce = (context as? TalvavelActivity)?.teraCommerce
    val reorderHelpPrefs = remember { context.getSharedPreferences("tera_reorder_help", Context.MODE_PRIVATE) }
    val listSearch = remember { TeraInlineListSearch() }
    val listSearchKeyboard = LocalSoftwareKeyboardController.current
    val songMove = remember { TeraSongMoveController() }
    // One mutex is passed to every queue-changing action built below, such as starring, adding to
    // the queue and Billboard plays.
    val queueMutex = remember { Mutex() }
    // This is a plain map, so writing to it never recomposes. pendingStarStates, by contrast, is a
    // snapshot map whose changes redraw the rows that read it.
    val pendingStarEpochs = remember { mutableMapOf<String, Long>() }
    val pendingStarStates = remember { mutableStateMapOf<String, Boolean>() }
    val knownVideoIds = remember { mutableStateMapOf<String, String>() }
    // sourcePlayed and queuePlayed are plain sets of played URIs. The currentUri effect below
    // fills them, and syncQueueToPlayback reads them. Changing them triggers no recomposition.
    val sourcePlayed = remember { mutableSetOf<String>() }
    val queuePlayed = remember { mutableSetOf<String>() }

    // The screen opens on PLAYLISTS. The page switch below handles HOME, RADIO, QUEUE, PLAYLISTS,
    // BILLBOARD and TERABOOKS; any other value draws no list.
    val page = remember { mutableStateOf("PLAYLISTS") }
    val popup = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    // Starts at the store's active index as read on first composition. Later changes to the
    // store's active index do not reach it unless code below assigns it.
    val currentPlaylist = remember { mutableIntStateOf(playlists.activeIndex) }
    val pickerOpen = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val multiSaving = remember { mutableStateOf(false) }
    val multiSaveProgress = remember { mutableStateOf<Float?>(null) }
    val selectMultiple = remember { mutableStateOf(false) }
    // Selected songs are keyed by URI, so selecting the same URI twice keeps one entry.
    val selectedTracks = remember { mutableStateOf(emptyMap<String, BreakPlaylistEntry>()) }
    val rangeArmed = remember { mutableStateOf(false) }
    val rangeAnchorUri = remember { mutableStateOf<String?>(null) }
    val quickSingleEntry = remember { mutableStateOf<BreakPlaylistEntry?>(null) }
    // -1 means the single quick-add entry has no source playlist. It reaches the naming dialog as
    // the text "-1", which is not a valid index, so the songs are added there rather than moved.
    val quickSingleSource = remember { mutableIntStateOf(-1) }
    val quickAddToPlPicker = remember { mutableStateOf(false) }
    val songInfoOpen = remember { mutableStateOf(false) }
    val undoRemoval = remember { mutableStateOf<TeraPendingRemoval?>(null) }
    val undoSecondsRemaining = remember { mutableIntStateOf(0) }
    val undoBlankFlash = remember { mutableStateOf(false) }
    val batchSwipeReveal = remember { mutableFloatStateOf(0f) }
    val hiddenRows = remember { mutableStateOf(emptySet<String>()) }
    val searchSong = remember { mutableStateOf(false) }
    val searchText = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateOf(emptyList<TalvavelDiscovery.Track>()) }
    val searchRevision = remember { mutableIntStateOf(0) }
    val localSearchOpen = remember { mutableStateOf(false) }
    val localSearchText = remember { mutableStateOf("") }
    val deviceSearchText = remember { mutableStateOf("") }
    val homeFileSearchText = remember { mutableStateOf("") }
    val playbackIntentEpoch = remember { mutableLongStateOf(0L) }
    val billboardPrefetchJob = remember { mutableStateOf<Job?>(null) }
    val billboardNextPending = remember { mutableStateOf(false) }
    val playlistMergeSources = remember { mutableStateOf(emptyList<Int>()) }
    val manualFaderDragging = remember { mutableStateOf(false) }
    val manualFaderAwaitingRelease = remember { mutableStateOf(false) }
    val crossfader = remember { mutableFloatStateOf(-1f) }
    val autoMix = remember { mutableStateOf(true) }
    val crossfadeSeconds = remember { mutableIntStateOf(6) }
    val pitchSemitones = remember { mutableIntStateOf(0) }
    val selectedFx = remember { mutableIntStateOf(-1) }
    val selectedLoop = remember { mutableStateOf<Double?>(null) }
    val fxStatus = remember { mutableStateOf("") }
    val autoMixBeforeFx = remember { mutableStateOf<Boolean?>(null) }
    val radioItems = remember { mutableStateOf(emptyList<RadioStation>()) }
    val sourceKnown = remember { mutableStateOf(false) }
    val pendingSourceUri = remember { mutableStateOf<String?>(null) }
    val playbackBaseItems = remember { mutableStateOf(emptyList<BreakItem>()) }
    val baseCursor = remember { mutableIntStateOf(0) }
    // -1 means no stored playlist owns playback. The play-intent effect below turns any negative
    // value into null.
    val playbackOwner = remember { mutableStateOf(-1) }
    val queueSyncPending = remember { mutableStateOf(false) }
    val pendingSyncOwner = remember { mutableIntStateOf(-1) }
    val rowsReordered = remember { mutableStateOf(false) }
    val pendingNewSongDrop = remember { mutableStateOf<Pair<Int, String>?>(null) }
    val playlistName = remember { mutableStateOf("") }
    val playlistNameDialog = remember { mutableStateOf<String?>(null) }
    // This is not wrapped in remember, so a new instance is made on every recomposition from the
    // same remembered holders.
    val exitSelection = SongSelectionExit(songInfoOpen, quickAddToPlPicker, quickSingleEntry, selectMultiple, selectedTracks, rangeArmed, rangeAnchorUri)
    val transferSingle = TransferSingleToPlaylistHandler(playlists, scope, selectedTracks, selectMultiple, playlistName, playlistNameDialog, notice, context)
    val renameIndex = remember { mutableStateOf<Int?>(null) }
    val showSettingsMenu = remember { mutableStateOf(false) }
    val openAudiophiles = remember { mutableStateOf(false) }
    val wifiAudioOpen = remember { mutableStateOf(false) }
    val backupBusy = remember { mutableStateOf(false) }
    val importBusy = remember { mutableStateOf(false) }
    val radioOriginPage = remember { mutableStateOf("PLAYLISTS") }
    val ttsOpen = remember { mutableStateOf(false) }
    val sessionRadioByPage = remember { mutableStateOf(emptyMap<String, RadioStation?>()) }
    val backupSelection = remember { mutableStateOf<Set<Int>?>(null) }
    val backupStartImport = remember { mutableStateOf(false) }
    val backupOpen = remember { mutableStateOf(false) }
    val billboardYear = remember { mutableIntStateOf(2026) }
    val billboardTracks = remember { mutableStateOf(emptyList<BillboardHiddenCatalog.ChartTrack>()) }
    val billboardResolving = remember { mutableStateOf<String?>(null) }
    val billboardResolved = remember { mutableStateMapOf<String, TalvavelDiscovery.Track>() }
    val billboardYearsOpen = remember { mutableStateOf(false) }
    val billboardLocalIndex = remember { mutableStateOf(emptyList<BillboardHiddenCatalog.SearchEntry>()) }
    val billboardLocalIndexBusy = remember { mutableStateOf(true) }
    val voiceSearchTarget = remember { mutableStateOf("") }
    val announcementText = remember { mutableStateOf("") }
    val announcementVoicePrefix = remember { mutableStateOf("") }
    val builtinDictation = remember { TeraDeviceMicDictation(context) }
    // A granted result starts dictation at once. A denial only sets a notice, and nothing here
    // asks again.
    val voicePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) builtinDictation.start() else notice.value = "MICROPHONE PERMISSION NEEDED"
    }
    val voiceLifecycleOwner = LocalLifecycleOwner.current
    // The effect is disposed and run again whenever the dictation object or the lifecycle owner
    // changes.
    DisposableEffect(builtinDictation, voiceLifecycleOwner, effect = VoiceStopEffectLambda(builtinDictation, voiceLifecycleOwner, voiceSearchTarget, announcementText, context))
    val localCatalog = rememberTeraLocalCatalog(context, model, playlists)
    val homeDiscovery = remember { TalvavelDiscovery(context) }
    val searchBusy = remember { mutableStateOf(false) }
    val searchError = remember { mutableStateOf("") }
    // The search gets its own TalvavelDiscovery, created once inside remember and separate from
    // homeDiscovery.
    val songSearch = remember { SongSearchAction(scope, searchBusy, searchError, TalvavelDiscovery(context), searchResults, searchRevision) }
    val homeItems = remember { mutableStateOf(emptyList<TalvavelDiscovery.Track>()) }
    val homeMore = remember { mutableStateOf(false) }
    val homeError = remember { mutableStateOf<String?>(null) }
    val homeBusy = remember { mutableStateOf(false) }
    // This is read during composition, so every lambda and row built below captures the feed list
    // as it is at this recomposition. They see a newer list only after homeItems changes and the
    // screen recomposes.
    val combinedHome = homeItems.value
    // What HOME mirrors (TeraHomeOwnership): at start the device's songs, later the owner a song was played from.
    val homeOwnership = remember { mutableStateOf(TeraHomeOwnership()) }
    val cloudOpen = remember { mutableStateOf(false) }
    val cloudQuery = remember { mutableStateOf("") }
    val cloudItem = remember { mutableStateOf<TeraLibraryItem?>(null) }

    // The snapshot is the service's own value; the screen samples it.
    var playback by remember { mutableStateOf(BreakPlaybackService.snapshot) }
    // Polls for the composition's lifetime, every 250 ms. mutableStateOf compares with structural
    // equality, so an unchanged snapshot causes no recomposition, and the screen trails the
    // service by at most about one interval.
    LaunchedEffect(Unit) {
        while (true) {
            playback = BreakPlaybackService.snapshot
            delay(250)
        }
    }
    // At the start the saved resume point is loaded; while no session runs its track shows as the current one.
    LaunchedEffect(Unit) {
        // This runs once, and only when no session is active. A running session's own state is
        // then kept. A null load sets resumeCheckpoint to null and leaves the play modes
        // unchanged.
        if (!BreakPlaybackService.snapshot.sessionActive) model.resumeCheckpoint = loadResumeCheckpoint(TeraPlaybackResumeStore(context))?.also {
            // Its play modes are the chosen ones until changed.
            model.random = it.random
            model.repeat = it.repeat
            model.repeatLast = it.repeatLast
            model.repeatOne = it.repeatOne
        }
    }
    // A session runs the mixer the MIX panel shows, also one that starts before the panel is opened.
    LaunchedEffect(Unit) { BreakPlaybackService.setMixer(crossfader.floatValue, autoMix.value, crossfadeSeconds.intValue) }
    // With a checkpoint, the now-playing bar shows the checkpoint's preview of the live snapshot.
    // Without one, it shows the snapshot itself.
    val shown = model.resumeCheckpoint?.preview(playback) ?: playback
    val audibleUri = (playback.trackUri ?: shown.currentUri.takeUnless { playback.sessionActive }).orEmpty()
    // A queue change while something the app started plays waits for its session, then reaches the player's list.
    DisposableEffect(playlists) {
        // Assigning the store's onPlaylistChanged replaces any earlier callback, and onDispose
        // sets it to null. Only a change to the queue index while a playback context is set marks
        // a sync. The owner at that moment is saved with the flag.
        playlists.onPlaylistChanged = { index ->
            if (index == playlists.queueIndex && model.activePlaybackPlaylistContext != null) {
                pendingSyncOwner.intValue = playbackOwner.value
                queueSyncPending.value = true
            }
        }
        onDispose { playlists.onPlaylistChanged = null }
    }
    // The effect restarts when the pending flag flips or a session starts or stops. A change
    // queued while no session ran therefore gets another run once one begins.
    LaunchedEffect(queueSyncPending.value, playback.sessionActive) {
        syncQueueToPlayback(playlists, model, sourcePlayed, queuePlayed, playbackBaseItems, baseCursor, queueSyncPending, pendingSyncOwner)
    }
    // What plays counts as played, so a later sync leaves it out.
    LaunchedEffect(playback.currentUri) {
        // A null current URI adds nothing. A URI goes into queuePlayed only when the queue holds
        // an entry with that exact URI. For example, a device song that was never queued lands
        // only in sourcePlayed.
        val uri = playback.currentUri ?: return@LaunchedEffect
        sourcePlayed += uri
        if (playlists.lists.getOrNull(playlists.queueIndex).orEmpty().any { it.uri == uri }) queuePlayed += uri
    }
    // Yields a pair: the queue's URIs and the video ids of its entries that have one. Rows get
    // these sets for membership tests. derivedStateOf recomputes only when state it reads changes.
    val queueMembership = remember {
        derivedStateOf {
            val queue = playlists.lists.getOrNull(playlists.queueIndex).orEmpty()
            queue.mapTo(HashSet()) { it.uri } to queue.mapNotNullTo(HashSet()) { it.videoId }
        }
    }

    // The Billboard charts install off the main thread; the local search then indexes them.
    LaunchedEffect(Unit) {
        // Install and indexing both run on Dispatchers.IO. Install is skipped when
        // checkBillboardInstalled reports true. The busy flag clears only after the index is
        // assigned; the local search panel receives both.
        billboardLocalIndex.value = withContext(Dispatchers.IO) {
            if (!checkBillboardInstalled(context)) BillboardHiddenInstall(context).install()
            loadBillboardSearchEntries(context)
        }
        billboardLocalIndexBusy.value = false
    }
    LaunchedEffect(billboardYear.intValue) {
        val year = billboardYear.intValue
        // Reloads on every year change. A failed read gives an empty chart, so the BILLBOARD page
        // shows no rows instead of an error.
        billboardTracks.value = withContext(Dispatchers.IO) { runCatching { BillboardHiddenCatalog.readTracks(context, year) }.getOrDefault(emptyList()) }
    }
    // Reassigned on every recomposition. The target chosen by startVoiceSearch decides where
    // recognized text goes. Any other target, including an empty one, goes to the announcement
    // text after its prefix.
    builtinDictation.onText = { text ->
        when (voiceSearchTarget.value) {
            "LOCAL" -> localSearchText.value = text
            "SEARCH" -> searchText.value = text
            "CLOUD" -> cloudQuery.value = text
            else -> announcementText.value = announcementVoicePrefix.value + text
        }
    }

    // A staged removal counts down and is then committed; UNDO clears it first.
    LaunchedEffect(undoRemoval.value) {
        // The effect is keyed on the pending removal, so staging a new one cancels this countdown
        // and starts over. UNDO sets it to null, which cancels the loop before commitRemoval is
        // reached.
        if (undoRemoval.value == null) return@LaunchedEffect
        while (undoSecondsRemaining.intValue > 0) {
            delay(1000)
            undoSecondsRemaining.intValue -= 1
        }
        // Runs once the count reaches zero. If the count was already zero, it runs at once without
        // waiting.
        commitRemoval(undoRemoval, playlists, searchRevision, searchResults, hiddenRows)
        undoBlankFlash.value = false
    }
    // A new notice restarts the 2.5 s timer. Setting the same text again is an equal value, so the
    // key does not change and the timer is not extended.
    LaunchedEffect(notice.value) {
        if (notice.value != null) {
            delay(2500)
            notice.value = null
        }
    }
    // HOME loads its discovery list the first time it opens.
    LaunchedEffect(page.value == "HOME") {
        // The key is a boolean, so the effect runs on entering and on leaving HOME. This guard
        // ends it when leaving, when the feed is already loaded, or when a load is already in
        // progress.
        if (page.value != "HOME" || homeItems.value.isNotEmpty() || homeBusy.value) return@LaunchedEffect
        homeBusy.value = true
        homeError.value = null
        loadHomeItems(homeDiscovery, homeItems, homeMore, homeError, homeBusy)
    }
    // A song played from another owner than the queue becomes what HOME mirrors (TeraHomePolicy).
    LaunchedEffect(playbackIntentEpoch.longValue) {
        // A negative owner becomes null, meaning no stored playlist owns playback.
        val owner = playbackOwner.value.takeIf { it >= 0 }
        // Epoch 0 is the starting value, before any play intent was recorded, so nothing changes
        // then. Plays owned by the queue also leave HOME as it is, as TeraHomePolicy decides.
        if (playbackIntentEpoch.longValue == 0L || !TeraHomePolicy.homeChangesFromSelection(owner, playlists.queueIndex)) return@LaunchedEffect
        val source = model.activePlaybackPlaylistContext.orEmpty()
        // A year is accepted only when the text after the last ':' is a number and the whole
        // context equals BillboardPlaybackOrder.context for that number. A context built for year
        // N gives N; any other string ending in ':N' gives null.
        val year = source.substringAfterLast(':').toIntOrNull()?.takeIf { source == BillboardPlaybackOrder.context(it) }
        // Cases are tried in order: a stored playlist owner first, then radio, device, a Billboard
        // year, an active song search, and otherwise the HOME feed. For example, a radio play
        // while searching becomes RADIO.
        homeOwnership.value = when {
            owner != null -> TeraHomeOwnership("PLAYLISTS", playlists.displayName(owner), owner)
            source == "radio" -> TeraHomeOwnership("RADIO", "RADIO", stations = radioItems.value)
            source == "device" -> TeraHomeOwnership("LOCAL", "MUSIC", items = playbackBaseItems.value)
            // The chart is read again on IO for the played year, rather than taken from
            // billboardTracks, which holds whatever year the BILLBOARD page shows.
            year != null -> TeraHomeOwnership("BILLBOARD", "BILLBOARD $year", billboardYear = year, billboardTracks = withContext(Dispatchers.IO) {
                runCatching { BillboardHiddenCatalog.readTracks(context, year) }.getOrDefault(emptyList())
            })
            searchSong.value -> TeraHomeOwnership("SEARCH", "SEARCH", discoveries = searchResults.value)
            else -> TeraHomeOwnership("HOME_DISCOVERY", "HOME", discoveries = combinedHome)
        }
    }
    // A save-playlist link saves its playlist once and opens it.
    LaunchedEffect(incomingCloudUri) {
        // The effect is keyed on the link, so each distinct link is handled once. onCloudConsumed
        // runs even when receiveCloudPlaylist returns null, so a failed link is cleared as well.
        val link = incomingCloudUri ?: return@LaunchedEffect
        receiveCloudPlaylist(context, playlists, link, notice)?.let {
            currentPlaylist.intValue = it
            page.value = "PLAYLISTS"
        }
        onCloudConsumed()
    }
    val importCatalogProgress = remember { mutableStateOf<BundledCatalogProgress?>(null) }
    // A cancelled picker gives null and leaves the picker and cloud panel open.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            pickerOpen.value = false
            cloudOpen.value = false
            // The handler is built and invoked at once. Its coroutine runs in the composition's
            // scope, which is cancelled when TalvavelApp leaves composition, so a load in progress
            // ends with it.
            LoadPlaylistFileHandler(scope, context, playlists, model, importBusy, importCatalogProgress, currentPlaylist, page, notice)(uri)
        }
    }
    // Deleted playlists go only when their UNDO has run out.
    val playlistDeletion = remember { mutableStateOf<List<Int>?>(null) }
    val playlistDeleteSeconds = remember { mutableIntStateOf(0) }
    // This uses the same countdown pattern as song removal. A new index list or null cancels the
    // wait, and when the seconds reach zero, deleteMany gets every gathered index at once.
    LaunchedEffect(playlistDeletion.value) {
        val indices = playlistDeletion.value ?: return@LaunchedEffect
        while (playlistDeleteSeconds.intValue > 0) {
            delay(1_000)
            playlistDeleteSeconds.intValue -= 1
        }
        if (playlists.deleteMany(indices)) {
            // When the open playlist was among those deleted, the view falls back to the store's
            // active index.
            if (currentPlaylist.intValue !in playlists.availableIndices()) currentPlaylist.intValue = playlists.activeIndex
            notice.value = "PLAYLIST DELETED"
        }
        playlistDeletion.value = null
    }
    // A song dropped on the "new playlist" tile asks for the new playlist's name.
    LaunchedEffect(pendingNewSongDrop.value) {
        // The drop holds the source playlist index and the song URI. A missing playlist or a URI
        // no longer in it ends the effect early.
        val (source, uri) = pendingNewSongDrop.value ?: return@LaunchedEffect
        val entry = playlists.lists.getOrNull(source)?.firstOrNull { it.uri == uri } ?: return@LaunchedEffect
        selectedTracks.value = mapOf(uri to entry)
        playlistName.value = ""
        // The source index travels as text in the dialog value. The OK handler below parses it to
        // decide between moving and adding.
        playlistNameDialog.value = "$source"
        pendingNewSongDrop.value = null
    }

    // Every page switch and popup change goes through talvavelAppChangePopup with all merge, mixer
    // and FX holders, so they are updated in one place.
    fun changePopup(next: String?) = talvavelAppChangePopup(
        playlistMergeSources, popup, manualFaderDragging, manualFaderAwaitingRelease, crossfader, autoMix,
        crossfadeSeconds, pitchSemitones, selectedFx, selectedLoop, fxStatus, autoMixBeforeFx, next
    )

    Column(Modifier.fillMaxSize().testTag("talvavel-app")) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // PLAYLISTS is passed as a third argument while the picker is open.
                TeraTopNavigation(talvavelAppDestinations, page.value, if (pickerOpen.value) "PLAYLISTS" else null) { destination ->
                    if (destination == "FX" || destination == "MIX") {
                        // FX and MIX only toggle their popup and leave the page unchanged. Tapping
                        // the one already open closes it.
                        changePopup(if (popup.value == destination) null else destination)
                    } else {
                        changePopup(null)
                        // The picker opens only on a tap of PLAYLISTS while already on PLAYLISTS
                        // with the picker closed. On QUEUE, one tap switches to PLAYLISTS, a
                        // second opens the picker, a third closes it. Any other destination closes
                        // it.
                        pickerOpen.value = destination == "PLAYLISTS" && page.value == "PLAYLISTS" && !pickerOpen.value
                        page.value = destination
                    }
                }
            }
            // A playlist file being installed shows its progress here.
            if (importBusy.value) TeraTransferDots(true, importCatalogProgress.value?.fraction, importCatalogProgress.value, Modifier.width(72.dp), compact = true)
            IconButton({ setLocalSearchOpen(localSearchOpen, true) }) { TeraIcon("SEARCH_MENU", TeraText, AppLanguage.text("LOCAL SEARCH")) }
            TeraLicenseCrown(commerce) { showSettingsMenu.value = true }
            Box {
                TeraMenuHeaderButton({ menuOpen.value = true })
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    if (commerce != null) {
                        // remember(commerce) keeps one menu object per commerce instance. Values
                        // read at its first build, such as commerce.active, are what that object
                        // holds on later recompositions.
                        remember(commerce) {
                            TalvavelAppDropdownMenu(
                                false, commerce.active, commerce, page, crossfader, autoMix, crossfadeSeconds, context,
                                showSettingsMenu, openAudiophiles, wifiAudioOpen, menuOpen, backupBusy, importBusy,
                                backupSelection, backupStartImport, backupOpen, playlistMergeSources, popup, manualFaderDragging, manualFaderAwaitingRelease, pitchSemitones,
                                selectedFx, selectedLoop, fxStatus, autoMixBeforeFx, notice,
                            )
                        }.DropdownContent(this)
                    }
                }
            }
        }
        TalvavelNowPlayingBar(shown, model)
        notice.value?.let { Text(AppLanguage.text(it), Modifier.fillMaxWidth().background(Color(0xFF173F31)).padding(8.dp), color = TeraText, fontSize = 13.sp) }
        undoRemoval.value?.let { pending ->
            Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Shows the number of staged URIs and the seconds left, e.g. "3 · 4s" for three
                // songs with four seconds to go.
                Text("${pending.uris.size} · ${undoSecondsRemaining.intValue}s", Modifier.weight(1f), color = TeraText)
                TeraTextButton("UNDO", {
                    // Clearing the pending removal cancels the countdown effect before it commits.
                    undoRemoval.value = null
                    undoBlankFlash.value = false
                })
            }
        }
        // QUEUE lists the store's queue playlist; every other page uses the open playlist's index.
        val owner = if (page.value == "QUEUE") playlists.queueIndex else currentPlaylist.intValue
        // An index out of range gives an empty list rather than an error.
        val entries = playlists.lists.getOrNull(owner)?.toList().orEmpty()
        if (page.value == "PLAYLISTS" && !selectMultiple.value) {
            Text(
                playlists.displayName(currentPlaylist.intValue),
                Modifier.fillMaxWidth().clickable { pickerOpen.value = true }.padding(10.dp).testTag("playlist-title"),
                color = TeraAccent,
                fontSize = 16.sp,
            )
        }
        if (page.value == "PLAYLISTS" || page.value == "QUEUE") {
            TeraMultiSelectHeader(
                title = playlists.displayName(owner),
                totalCount = entries.size,
                selectionMode = selectMultiple.value,
                onExit = exitSelection::run,
                selectedCount = selectedTracks.value.size,
                onSelectAll = {
                    toggleSelectionAll(localCatalog, playlists, model, combinedHome, searchSong, searchResults, localSearchOpen, localSearchText, page, currentPlaylist, deviceSearchText, hiddenRows, model, homeFileSearchText, selectedTracks, rangeArmed, rangeAnchorUri)
                },
                allSelected = entries.isNotEmpty() && entries.all { it.uri in selectedTracks.value },
                showProgress = multiSaving.value,
                progress = multiSaveProgress.value,
                search = listSearch,
            )
        }
        // While selecting: a selected song swiped right removes the selection; carried up, it goes to a playlist.
        if (selectMultiple.value) TeraSmartSongGestureHints()
        // A query in the list's search box filters the rows; positions stay those of the full list.
        val matches = listSearch.query?.takeIf { it.isNotBlank() }?.let { query -> teraListSearchMatches(entries, query) { it.name } }
        val listState = rememberLazyListState()
        // HOME at start lists the radio started there, the open folder's subfolders and its songs, then the discovery feed.
        // Rows removed from a list that is no playlist stay hidden.
        val home = homeOwnership.value.let { owner ->
            owner.copy(
                items = (if (owner.isStartup) model.tracks else owner.items).filterNot { it.file.uri.toString() in hiddenRows.value },
                discoveries = owner.discoveries.filterNot { it.url in hiddenRows.value },
            )
        }
        val homeRadio = sessionRadioByPage.value["HOME"]
        // The playing song scrolls into view, 10 s after the last scroll by hand.
        val playingIndex = when (page.value) {
            "PLAYLISTS", "QUEUE" -> TeraNowPlayingIndex.stored(audibleUri, matches?.map { it.value } ?: entries)
            "HOME" -> if (home.isStartup && !searchSong.value) TeraNowPlayingIndex.local(audibleUri, home.items, model.folders.size, homeRadio?.url)
            else TeraNowPlayingIndex.home(audibleUri, TeraNowPlayingIndex.videoId(audibleUri), if (searchSong.value) searchResults.value else home.discoveries, null)
            else -> -1
        }
        // Keeping the playing song in view is off while a song is being dragged.
        TeraKeepPlayingInView(listState, playingIndex, songMove.drag == null, page.value)
        // A song held near the list's top or bottom edge scrolls the list on screen.
        TeraSongMoveListAutoScroll(songMove, page.value, listState, listState, listState)
        // The HOME page's song search: a submitted query lists its results in place of the feed until the field is cleared.
        if (page.value == "HOME") {
            TeraSearchInput(searchText.value, { text ->
                searchText.value = text
                // Clearing the field ends search mode. Typing alone never starts it; only a submit
                // does.
                if (text.isBlank()) searchSong.value = false
            }, AppLanguage.text("SEARCH SONG"), { query ->
                searchSong.value = true
                songSearch(query)
            }, { startVoiceSearch(builtinDictation, context, voicePermission, voiceSearchTarget, announcementText, announcementVoicePrefix, "SEARCH") }, !searchBusy.value)
            if (searchSong.value && searchError.value.isNotEmpty()) Text(searchError.value, Modifier.padding(8.dp), color = TeraText)
        }
        // autoQueue is null for a plain play and the star state for a star tap, as the two
        // Billboard lambdas below pass it.
        fun billboardSong(track: BillboardHiddenCatalog.ChartTrack, autoQueue: Boolean?, year: Int) = resolveBillboardSong(
            context, scope, billboardYear, billboardTracks, playbackIntentEpoch, billboardPrefetchJob, billboardNextPending,
            billboardResolving, model, knownVideoIds, billboardResolved, notice, pendingStarEpochs, pendingStarStates, queueMutex,
            playlists, queuePlayed, combinedHome, sourcePlayed, playlistMergeSources, popup, manualFaderDragging,
            manualFaderAwaitingRelease, crossfader, autoMix, crossfadeSeconds, pitchSemitones, selectedFx, selectedLoop, fxStatus,
            autoMixBeforeFx, page, radioItems, model, searchResults, undoRemoval, searchRevision, sourceKnown, pendingSourceUri,
            playbackBaseItems, baseCursor, playbackOwner, queueSyncPending, pendingSyncOwner, track, autoQueue, year,
        )
        // The HOME mirror and the RADIO page both play stations through this one function.
        fun playStation(station: RadioStation) = playRadio(
            playlists, notice, page, radioOriginPage, currentPlaylist, sessionRadioByPage, combinedHome, sourcePlayed,
            queuePlayed, model, playbackIntentEpoch, billboardPrefetchJob, billboardNextPending, playlistMergeSources,
            popup, manualFaderDragging, manualFaderAwaitingRelease, crossfader, autoMix, crossfadeSeconds, pitchSemitones,
            selectedFx, selectedLoop, fxStatus, autoMixBeforeFx, radioItems, model, searchResults, undoRemoval,
            searchRevision, sourceKnown, pendingSourceUri, playbackBaseItems, baseCursor, playbackOwner,
            queueSyncPending, pendingSyncOwner, context, station,
        )
        when (page.value) {
            "PLAYLISTS" -> {
                // Built on every recomposition. The list below calls it once per shown index.
                val row = TalvavelSongItem(
                    matches = matches, entries = entries, listSearch = listSearch, listSearchKeyboard = listSearchKeyboard,
                    songMove = songMove, filteringList = matches != null, playlists = playlists, audibleUri = audibleUri,
                    pendingStarEpochs = pendingStarEpochs, scope = scope, queueMutex = queueMutex, context = context,
                    queuePlayed = queuePlayed, reorderHelpPrefs = reorderHelpPrefs, multiSaving = multiSaving,
                    selectMultiple = selectMultiple, selectedTracks = selectedTracks, rangeArmed = rangeArmed,
                    rangeAnchorUri = rangeAnchorUri, currentPlaylist = currentPlaylist, quickSingleEntry = quickSingleEntry,
                    quickSingleSource = quickSingleSource, quickAddToPlPicker = quickAddToPlPicker, undoRemoval = undoRemoval,
                    page = page, homeOwner = model, undoBlankFlash = undoBlankFlash, batchSwipeReveal = batchSwipeReveal,
                    knownVideoIds = knownVideoIds, pendingStarStates = pendingStarStates, queueMembership = queueMembership,
                    notice = notice, localCatalog = localCatalog, model = model, combinedHome = combinedHome,
                    searchSong = searchSong, searchResults = searchResults, localSearchOpen = localSearchOpen,
                    localSearchText = localSearchText, deviceSearchText = deviceSearchText, hiddenRows = hiddenRows,
                    homeFileSearchText = homeFileSearchText, sourcePlayed = sourcePlayed, playbackIntentEpoch = playbackIntentEpoch,
                    billboardPrefetchJob = billboardPrefetchJob, billboardNextPending = billboardNextPending,
                    playlistMergeSources = playlistMergeSources, popup = popup, manualFaderDragging = manualFaderDragging,
                    manualFaderAwaitingRelease = manualFaderAwaitingRelease, crossfader = crossfader, autoMix = autoMix,
                    crossfadeSeconds = crossfadeSeconds, pitchSemitones = pitchSemitones, selectedFx = selectedFx,
                    selectedLoop = selectedLoop, fxStatus = fxStatus, autoMixBeforeFx = autoMixBeforeFx, radioItems = radioItems,
                    searchRevision = searchRevision, sourceKnown = sourceKnown, pendingSourceUri = pendingSourceUri,
                    playbackBaseItems = playbackBaseItems, baseCursor = baseCursor, playbackOwner = playbackOwner,
                    queueSyncPending = queueSyncPending, pendingSyncOwner = pendingSyncOwner, favorites = favorites,
                    undoSecondsRemaining = undoSecondsRemaining, songInfoOpen = songInfoOpen, rowsReordered = rowsReordered,
                    pendingNewSongDrop = pendingNewSongDrop, playlistName = playlistName, playlistNameDialog = playlistNameDialog,
                    multiSaveProgress = multiSaveProgress,
                )
                // Shown above the list when the query matches nothing; the list is then empty.
                if (matches?.isEmpty() == true) TeraNoListMatches(Modifier.padding(12.dp))
                // Reports the list's bounds in the root to songMove, so a drag knows where the
                // visible list lies.
                LazyColumn(Modifier.fillMaxSize().testTag("playlist-list").onGloballyPositioned { songMove.visibleListInRoot = it.boundsInRoot() }, state = listState) {
                    // Keys join position and URI, so the same song at two positions keeps distinct
                    // keys, e.g. "2:uri" and "5:uri".
                    itemsIndexed(matches?.map { it.value } ?: entries, key = { index, entry -> "$index:${entry.uri}" }) { index, _ -> row.invoke(this, index) }
                }
            }
            "HOME" -> if (searchSong.value) {
                val row = SearchItemContent(
                    searchResults.value, songMove, TeraNowPlayingIndex.videoId(audibleUri).orEmpty(), searchResults, selectMultiple, selectedTracks,
                    batchSwipeReveal, undoRemoval, searchRevision, undoBlankFlash, knownVideoIds, pendingStarStates, queueMembership, notice,
                    rangeArmed, localCatalog, playlists, model, combinedHome, searchSong, localSearchOpen, localSearchText, page,
                    currentPlaylist, deviceSearchText, hiddenRows, model, homeFileSearchText, rangeAnchorUri, pendingStarEpochs, scope,
                    queueMutex, context, queuePlayed, searchText, sourcePlayed, playbackIntentEpoch, billboardPrefetchJob,
                    billboardNextPending, playlistMergeSources, popup, manualFaderDragging, manualFaderAwaitingRelease, crossfader, autoMix,
                    crossfadeSeconds, pitchSemitones, selectedFx, selectedLoop, fxStatus, autoMixBeforeFx, radioItems, sourceKnown,
                    pendingSourceUri, playbackBaseItems, baseCursor, playbackOwner, queueSyncPending, pendingSyncOwner,
                    undoSecondsRemaining, songInfoOpen, quickAddToPlPicker, quickSingleEntry, playlistName, playlistNameDialog,
                    multiSaving, multiSaveProgress, listSearch, listSearchKeyboard,
                )
                // Keys join position and URL, so a track that appears twice in the results still
                // gets distinct keys.
                LazyColumn(Modifier.fillMaxSize().testTag("search-list"), state = listState) {
                    itemsIndexed(searchResults.value, key = { index, track -> "$index:${track.url}" }) { index, _ -> row.invoke(this, index) }
                }
            } else if (TeraHomePolicy.shouldUseMirrorOnHome(home.kind)) {
                // Starring from the mirror goes through addToQueue with the same mutex, pending
                // maps and played set as every other queue action.
                fun star(name: String, uri: String, youtube: Boolean, videoId: String?, starred: Boolean) = addToQueue(
                    knownVideoIds, pendingStarEpochs, pendingStarStates, scope, queueMutex, playlists, context, queuePlayed, notice, name, uri, youtube, videoId, starred,
                )
                TeraHomeMirrorListContent(
                    home, playlists.lists.getOrNull(home.playlistIndex)?.toList().orEmpty(), audibleUri, TeraNowPlayingIndex.videoId(audibleUri),
                    listState, favorites, { uri, id -> queued(knownVideoIds, pendingStarStates, queueMembership, uri, id) },
                    { playlist, index ->
                        playStoredPlaylist(
                            playlists, notice, combinedHome, sourcePlayed, queuePlayed, model, playbackIntentEpoch, billboardPrefetchJob,
                            billboardNextPending, playlistMergeSources, popup, manualFaderDragging, manualFaderAwaitingRelease, crossfader, autoMix,
                            crossfadeSeconds, pitchSemitones, selectedFx, selectedLoop, fxStatus, autoMixBeforeFx, page, radioItems, model,
                            searchResults, undoRemoval, searchRevision, sourceKnown, pendingSourceUri, playbackBaseItems, baseCursor, playbackOwner,
                            queueSyncPending, pendingSyncOwner, playlist, index,
                        )
                    },
                    { index ->
                        SongSelectAction(
                            home.items[index], home.items, selectMultiple, notice, rangeArmed, selectedTracks, localCatalog, playlists, model,
                            combinedHome, searchSong, searchResults, localSearchOpen, localSearchText, page, currentPlaylist, deviceSearchText,
                            hiddenRows, model, homeFileSearchText, rangeAnchorUri, sourcePlayed, queuePlayed, playbackIntentEpoch,
                            billboardPrefetchJob, billboardNextPending, playlistMergeSources, popup, manualFaderDragging, manualFaderAwaitingRelease,
                            crossfader, autoMix, crossfadeSeconds, pitchSemitones, selectedFx, selectedLoop, fxStatus, autoMixBeforeFx, radioItems,
                            undoRemoval, searchRevision, sourceKnown, pendingSourceUri, playbackBaseItems, baseCursor, playbackOwner,
                            queueSyncPending, pendingSyncOwner,
                        )()
                    },
                    { track ->
                        discoverySong(
                            home.discoveries, model, knownVideoIds, pendingStarEpochs, pendingStarStates, scope, queueMutex, playlists, context,
                            queuePlayed, notice, searchSong, searchText, searchResults, page, model, sourcePlayed, playbackIntentEpoch,
                            billboardPrefetchJob, billboardNextPending, playlistMergeSources, popup, manualFaderDragging, manualFaderAwaitingRelease,
                            crossfader, autoMix, crossfadeSeconds, pitchSemitones, selectedFx, selectedLoop, fxStatus, autoMixBeforeFx, radioItems,
                            undoRemoval, searchRevision, sourceKnown, pendingSourceUri, playbackBaseItems, baseCursor, playbackOwner,
                            queueSyncPending, pendingSyncOwner, SongToQueue(track.title, track.url, track.id),
                        )
                    },
                    ::playStation,
                    { track, year -> billboardSong(track, null, year) }, { track, year, starred -> billboardSong(track, starred, year) },
                    billboardResolved, { entry, starred -> star(entry.name, entry.uri, entry.youtube, entry.videoId, starred) },
                    { item, starred -> SongQueueAction(item, knownVideoIds, pendingStarEpochs, pendingStarStates, scope, queueMutex, playlists, context, queuePlayed, notice)(starred) },
                    { track, starred -> star(track.title, track.url, true, track.id, starred) },
                    songMove, FinishSongMoveCallback(songMove, playlists, reorderHelpPrefs, rowsReordered, pendingNewSongDrop, notice),
                    { entry ->
                        stageRemoval(
                            undoRemoval, playlists, searchRevision, searchResults, hiddenRows, undoSecondsRemaining, undoBlankFlash, notice,
                            batchSwipeReveal, songInfoOpen, quickAddToPlPicker, quickSingleEntry, selectMultiple, selectedTracks, rangeArmed,
                            rangeAnchorUri, if (home.isSavedPlaylist) home.playlistIndex else -1, listOf(entry), visibleRemovalScope(playlists, page, currentPlaylist, model),
                        )
                    },
                    selectMultiple.value, selectedTracks.value.keys, emptySet(),
                    SelectTrackHandler(
                        notice, rangeArmed, selectedTracks, localCatalog, playlists, model, combinedHome, searchSong, searchResults, localSearchOpen,
                        localSearchText, page, currentPlaylist, deviceSearchText, hiddenRows, model, homeFileSearchText, rangeAnchorUri,
                    ),
                    BeginSongSelectionHandler(listSearch, listSearchKeyboard!!, multiSaving, selectMultiple, selectedTracks, rangeArmed, rangeAnchorUri),
                    selectedTracks.value.values.toList(), {}, null, null, OpenQuickAddHandler(selectMultiple, quickSingleEntry, quickSingleSource, quickAddToPlPicker),
                    transferSingle,
                    emptySet(), false, 0f, {}, null, true,
                ).invoke()
            } else {
                val songRow = SongItemContent(
                    home.items, songMove, audibleUri, home.items, pendingStarEpochs, scope, queueMutex, playlists, context, queuePlayed, listSearch,
                    listSearchKeyboard, knownVideoIds, pendingStarStates, queueMembership, selectMultiple, selectedTracks, undoRemoval, page,
                    currentPlaylist, model, undoBlankFlash, batchSwipeReveal, notice, rangeArmed, localCatalog, model, combinedHome, searchSong,
                    searchResults, localSearchOpen, localSearchText, deviceSearchText, hiddenRows, homeFileSearchText, rangeAnchorUri, sourcePlayed,
                    playbackIntentEpoch, billboardPrefetchJob, billboardNextPending, playlistMergeSources, popup, manualFaderDragging,
                    manualFaderAwaitingRelease, crossfader, autoMix, crossfadeSeconds, pitchSemitones, selectedFx, selectedLoop, fxStatus,
                    autoMixBeforeFx, radioItems, searchRevision, sourceKnown, pendingSourceUri, playbackBaseItems, baseCursor, playbackOwner,
                    queueSyncPending, pendingSyncOwner, undoSecondsRemaining, songInfoOpen, quickAddToPlPicker, quickSingleEntry,
                    quickSingleSource, multiSaving, playlistName, playlistNameDialog, multiSaveProgress,
                )
                // Row content for the discovery feed. It gets the playing video id rather than the
                // URI, since feed rows match by video id.
                val row = TalvavelAppItemsIndexedLambda(
                    combinedHome, songMove, TeraNowPlayingIndex.videoId(audibleUri).orEmpty(), combinedHome, listSearch, listSearchKeyboard,
                    playlists, scope, context, knownVideoIds, pendingStarStates, queueMembership, selectMultiple, selectedTracks,
                    undoRemoval, page, currentPlaylist, model, undoBlankFlash, batchSwipeReveal, notice, rangeArmed, localCatalog, model,
                    searchSong, searchResults, localSearchOpen, localSearchText, deviceSearchText, hiddenRows, homeFileSearchText,
                    rangeAnchorUri, pendingStarEpochs, queueMutex, queuePlayed, searchText, sourcePlayed, playbackIntentEpoch,
                    billboardPrefetchJob, billboardNextPending, playlistMergeSources, popup, manualFaderDragging,
                    manualFaderAwaitingRelease, crossfader, autoMix, crossfadeSeconds, pitchSemitones, selectedFx, selectedLoop, fxStatus,
                    autoMixBeforeFx, radioItems, searchRevision, sourceKnown, pendingSourceUri, playbackBaseItems, baseCursor,
                    playbackOwner, queueSyncPending, pendingSyncOwner, undoSecondsRemaining, songInfoOpen, quickAddToPlPicker,
                    quickSingleEntry, quickSingleSource, multiSaving, playlistName, playlistNameDialog, multiSaveProgress,
                )
                // Row order: the session radio row, the folders, the songs, the feed, any error
                // and the footer. It matches the offsets TeraNowPlayingIndex.local was given
                // above.
                LazyColumn(Modifier.fillMaxSize().testTag("home-list").onGloballyPositioned { songMove.visibleListInRoot = it.boundsInRoot() }, state = listState) {
                    homeRadio?.let { station ->
                        item {
                            StationRowItem(
                                station, audibleUri, playlists, notice, page, radioOriginPage, currentPlaylist, sessionRadioByPage, combinedHome,
                                sourcePlayed, queuePlayed, model, playbackIntentEpoch, billboardPrefetchJob, billboardNextPending, playlistMergeSources,
                                popup, manualFaderDragging, manualFaderAwaitingRelease, crossfader, autoMix, crossfadeSeconds, pitchSemitones, selectedFx,
                                selectedLoop, fxStatus, autoMixBeforeFx, radioItems, model, searchResults, undoRemoval, searchRevision, sourceKnown,
                                pendingSourceUri, playbackBaseItems, baseCursor, playbackOwner, queueSyncPending, pendingSyncOwner, context, favorites,
                            )(this)
                        }
                    }
                    // Folders are keyed by their URI alone.
                    itemsIndexed(model.folders, key = { _, folder -> folder.uri.toString() }) { index, _ -> FolderRowItem(model.folders, model)(this, index) }
                    itemsIndexed(home.items, key = { index, song -> "$index:${song.file.uri}" }) { index, _ -> songRow.invoke(this, index) }
                    itemsIndexed(combinedHome, key = { index, track -> "$index:${track.url}" }) { index, _ -> row.invoke(this, index) }
                    // Shown after the feed when loading it failed, while the rows already loaded
                    // stay above it.
                    homeError.value?.let { error -> item { Text(AppLanguage.text(error), Modifier.fillMaxWidth().padding(8.dp), color = TeraText) } }
                    item { with(HomeFooterItem(scope, homeDiscovery, combinedHome, homeMore, homeBusy, homeItems, homeError)) { invoke() } }
                }
            }
            "RADIO" -> RadioHub(
                onClose = { page.value = radioOriginPage.value.takeIf { it != "RADIO" } ?: "PLAYLISTS" },
                onPlay = ::playStation,
                embedded = true,
            )
            "QUEUE" -> {
                // The queue page puts a console bar, driven by the live playing flag, above the
                // queue's list.
                QueueConsole(playback.playing, Modifier.fillMaxWidth().height(96.dp))
                val row = TalvavelSongItemContent(
                    items = entries, listSearch = listSearch, listSearchKeyboard = listSearchKeyboard, songMove = songMove,
                    playlists = playlists, audibleUri = audibleUri, reorderHelpPrefs = reorderHelpPrefs, scope = scope,
                    context = context, multiSaving = multiSaving, selectMultiple = selectMultiple, selectedTracks = selectedTracks,
                    rangeArmed = rangeArmed, rangeAnchorUri = rangeAnchorUri, quickSingleEntry = quickSingleEntry,
                    quickSingleSource = quickSingleSource, quickAddToPlPicker = quickAddToPlPicker, undoRemoval = undoRemoval,
                    page = page, currentPlaylist = currentPlaylist, homeOwner = model, undoBlankFlash = undoBlankFlash,
                    batchSwipeReveal = batchSwipeReveal, notice = notice, localCatalog = localCatalog, model = model,
                    combinedHome = combinedHome, searchSong = searchSong, searchResults = searchResults,
                    localSearchOpen = localSearchOpen, localSearchText = localSearchText, deviceSearchText = deviceSearchText,
                    hiddenRows = hiddenRows, homeFileSearchText = homeFileSearchText, sourcePlayed = sourcePlayed,
                    queuePlayed = queuePlayed, playbackIntentEpoch = playbackIntentEpoch, billboardPrefetchJob = billboardPrefetchJob,
                    billboardNextPending = billboardNextPending, playlistMergeSources = playlistMergeSources, popup = popup,
                    manualFaderDragging = manualFaderDragging, manualFaderAwaitingRelease = manualFaderAwaitingRelease,
                    crossfader = crossfader, autoMix = autoMix, crossfadeSeconds = crossfadeSeconds, pitchSemitones = pitchSemitones,
                    selectedFx = selectedFx, selectedLoop = selectedLoop, fxStatus = fxStatus, autoMixBeforeFx = autoMixBeforeFx,
                    radioItems = radioItems, searchRevision = searchRevision, sourceKnown = sourceKnown,
                    pendingSourceUri = pendingSourceUri, playbackBaseItems = playbackBaseItems, baseCursor = baseCursor,
                    playbackOwner = playbackOwner, queueSyncPending = queueSyncPending, pendingSyncOwner = pendingSyncOwner,
                    favorites = favorites, undoSecondsRemaining = undoSecondsRemaining, songInfoOpen = songInfoOpen,
                    rowsReordered = rowsReordered, pendingNewSongDrop = pendingNewSongDrop, playlistName = playlistName,
                    playlistNameDialog = playlistNameDialog, multiSaveProgress = multiSaveProgress,
                )
                LazyColumn(Modifier.fillMaxSize().testTag("queue-list").onGloballyPositioned { songMove.visibleListInRoot = it.boundsInRoot() }, state = listState) {
                    // Keys join position and URI, as on PLAYLISTS, so duplicate songs in the queue
                    // keep distinct keys.
                    itemsIndexed(entries, key = { index, entry -> "$index:${entry.uri}" }) { index, _ -> row.invoke(this, index) }
                }
            }
            "BILLBOARD" -> {
                val year = billboardYear.intValue
                val chart = billboardTracks.value
                TeraBillboardListHeader(chart.size, listSearch) { billboardYearsOpen.value = true }
                // A query in the header's search narrows the year's chart to its matching songs.
                val found = listSearch.query?.takeIf { it.isNotBlank() }?.let { query -> teraListSearchMatches(chart, query) { it.label } }
                if (found?.isEmpty() == true) TeraNoListMatches(Modifier.padding(12.dp))
                LazyColumn(Modifier.fillMaxSize().testTag("billboard-list"), state = listState) {
                    // With no query, every chart row is shown, keyed by track key. With one, the
                    // matches become SearchEntry rows for the shown year, so the search-row
                    // content can draw them.
                    if (found == null) {
                        val row = ItemRowContent(
                            chart, billboardResolved, TeraHomeOwnership("BILLBOARD", "BILLBOARD $year", billboardYear = year, billboardTracks = chart),
                            knownVideoIds[audibleUri], { track, at -> billboardSong(track, null, at) }, { track, at, starred -> billboardSong(track, starred, at) },
                            { uri, id -> queued(knownVideoIds, pendingStarStates, queueMembership, uri, id) },
                        )
                        itemsIndexed(chart, key = { _, track -> track.key }) { index, _ -> row.invoke(this, index) }
                    } else {
                        val rows = found.map { BillboardHiddenCatalog.SearchEntry(year, it.value) }
                        val row = BillboardSongItemContent(
                            rows, billboardResolved, context, emptyList(), knownVideoIds[audibleUri], knownVideoIds, pendingStarStates,
                            queueMembership, localSearchOpen, scope, billboardYear, billboardTracks, playbackIntentEpoch, billboardPrefetchJob,
                            billboardNextPending, billboardResolving, model, notice, pendingStarEpochs, queueMutex, playlists, queuePlayed,
                            combinedHome, sourcePlayed, playlistMergeSources, popup, manualFaderDragging, manualFaderAwaitingRelease, crossfader,
                            autoMix, crossfadeSeconds, pitchSemitones, selectedFx, selectedLoop, fxStatus, autoMixBeforeFx, page, radioItems,
                            model, searchResults, undoRemoval, searchRevision, sourceKnown, pendingSourceUri, playbackBaseItems, baseCursor,
                            playbackOwner, queueSyncPending, pendingSyncOwner,
                        )
                        itemsIndexed(rows, key = { _, entry -> entry.track.key }) { index, _ -> row.invoke(this, index) }
                    }
                }
                if (billboardYearsOpen.value) {
                    // Picking a year first closes the list search, so the new chart is not
                    // filtered by the old query. The year change then starts the chart-loading
                    // effect above.
                    BillboardYearWheel({ billboardYearsOpen.value = false }, year) { picked ->
                        listSearch.close()
                        billboardYear.intValue = picked
                        billboardYearsOpen.value = false
                    }
                }
            }
            // BOOKS: the help pages inside the app.
            "TERABOOKS" -> AndroidView({
                // The address passes through ServerSettings, so a system property can point it
                // elsewhere. onRelease destroys the WebView when it leaves composition.
                WebView(it).apply {
                    webViewClient = WebViewClient()
                    loadUrl(ServerSettings.address("https://studio.example/docs/help/"))
                }
            }, Modifier.fillMaxSize(), onRelease = { it.destroy() })
        }
    }

    // FX and MIX are composed after the main column, and at most one shows at a time, since popup
    // holds a single name.
    if (popup.value == "FX") TeraFxPanel(popup, ttsOpen, selectedFx, selectedLoop, pitchSemitones, fxStatus, autoMixBeforeFx, crossfadeSeconds) { changePopup(null) }
    if (popup.value == "MIX") TeraMixPanel(crossfader, autoMix, crossfadeSeconds, manualFaderDragging, manualFaderAwaitingRelease) { changePopup(null) }
    if (songMove.drag != null) {
        // While a drag is active, the overlay is given the user playlists as drop targets; its
        // last callback calls finishDestination(true).
        TeraSongMoveOverlay(songMove, playlists.userPlaylistTabIndices(), playlists::displayName, { songMove.finishDestination(true) })
    }
    if (pickerOpen.value) {
        PlaylistPickerBody(
            indices = playlists.playlistTabIndices(),
            nameFor = playlists::displayName,
            onOpen = { index ->
                playlists.activate(index)
                currentPlaylist.intValue = index
                pickerOpen.value = false
            },
            onClose = { pickerOpen.value = false },
            onImport = { cloudOpen.value = true },
            pinned = playlists.playlistTabIndices().filter(playlists::isPinnedTab).toSet(),
            onSave = { order -> playlists.saveTabOrder(order) },
            // The NEW PL tile asks for the new playlist's name.
            {
                // "CREATE" is not a number, so the OK handler treats any selected songs as an add
                // rather than a move.
                playlistName.value = ""
                playlistNameDialog.value = "CREATE"
            },
            modifier = Modifier,
            anchor = currentPlaylist.intValue,
            onMerge = { sources ->
                pickerOpen.value = false
                playlistMergeSources.value = sources
            },
            onRename = { index ->
                playlistName.value = playlists.displayName(index)
                renameIndex.value = index
            },
            onDelete = { indices ->
                playlistDeleteSeconds.intValue = TeraPlaylistSmartSelection.DELETE_UNDO_SECONDS
                // A deletion made while one is pending joins it, so the first is not dropped.
                playlistDeletion.value = (playlistDeletion.value.orEmpty() + indices).distinct()
            },
            onBackup = { indices ->
                backupSelection.value = indices
                backupStartImport.value = false
                backupOpen.value = true
            },
            countFor = { indices -> indices.sumOf { playlists.lists.getOrNull(it)?.size ?: 0 } },
        ).invoke()
    }
    // The merge picker: the first chosen playlist dropped on another merges the two into a new one, which takes its place.
    playlistMergeSources.value.takeIf { it.size >= 2 }?.let { sources ->
        TeraPlaylistMergePicker(sources, sources.first(), playlists::displayName, { source, target ->
            playlists.mergeAsNew(source, target, listOf(source, target).joinToString(" + ") { playlists.displayName(it) })?.let { merged ->
                playlists.activate(merged)
                // The merged playlist takes the place of both inputs at the front. Sources [1,2,3]
                // merging 1 into 2 leave [m,3], so the picker stays; [1,2] leave only [m], and the
                // list empties. A null merge result changes nothing.
                currentPlaylist.intValue = merged
                playlistMergeSources.value = (listOf(merged) + sources - source - target).takeIf { it.size >= 2 }.orEmpty()
            }
        }, { playlistMergeSources.value = emptyList() })
    }
    // The picker's IMPORT: the cloud playlist search over the playlist site, whose own IMPORT is the playlist-file import.
    if (cloudOpen.value) {
        // host is remembered inside the if, so closing the panel drops it and the DisposableEffect
        // destroys it. Reopening creates a new host.
        val host = remember { TeraCloudWebHost(context) }
        DisposableEffect(host) { onDispose { host.destroy() } }
        // The host's WebView is placed in the layout at 1 dp. Its results, state, filter and
        // loading values are read from the host below.
        AndroidView({ host.webView }, Modifier.size(1.dp))
        TeraCloudNativePanelContent(
            cloudQuery.value, { cloudQuery.value = it }, host::search,
            { startVoiceSearch(builtinDictation, context, voicePermission, voiceSearchTarget, announcementText, announcementVoicePrefix, "CLOUD") },
            host.results.value, host.state.value, host.expanded.value, host::openFilter, host.loading.value, importBusy.value, null,
            host::choose, { cloudQuery.value = ""; host.clear() }, { importLauncher.launch(arrayOf("*/*")) }, host::chooseFilter, host::retry,
            { cloudOpen.value = false }, { item -> cloudItem.value = item }, Modifier,
        ).invoke()
    }
    // Always composed; the open flag and the cloud item decide what it shows. A restore resets the
    // open playlist to the store's active index.
    PlaylistBackupDialogs(
        store = playlists,
        open = backupOpen.value,
        busy = backupBusy,
        onDismiss = { backupOpen.value = false },
        onRestored = { currentPlaylist.intValue = playlists.activeIndex },
        selected = backupSelection.value,
        loading = backupStartImport.value,
        item = cloudItem.value,
        onItemDone = { cloudItem.value = null },
    )
    playlistDeletion.value?.let { indices ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // Its UNDO clears the pending deletion, which cancels the countdown before deleteMany
            // is called.
            TeraPlaylistDeleteUndoStrip(indices.size, playlistDeleteSeconds.intValue, { playlistDeletion.value = null })
        }
    }
    if (quickAddToPlPicker.value) {
        TeraPlaylistPicker(
            indices = playlists.userPlaylistTabIndices(),
            nameFor = playlists::displayName,
            onOpen = { target ->
                val single = quickSingleEntry.value
                if (single != null) {
                    // A single quick-add entry goes through transferSingle with its source index.
                    // A multi-selection is added as a whole.
                    transferSingle(single, quickSingleSource.intValue, target)
                } else {
                    // The selection is copied before exitSelection runs right after. exitSelection
                    // does not wait for the launched add, which still gets the copied songs.
                    val selection = selectedTracks.value.values.toList()
                    scope.launch { notice.value = if (playlists.addEntries(target, selection)) "${selection.size} SONGS ADDED TO ${playlists.displayName(target)}" else "ALREADY IN ${playlists.displayName(target)}" }
                }
                exitSelection.run()
            },
            onClose = { quickAddToPlPicker.value = false },
            onImport = {},
            onCreate = {
                quickSingleEntry.value?.let { single -> selectedTracks.value = mapOf(single.uri to single) }
                playlistName.value = ""
                playlistNameDialog.value = "${quickSingleSource.intValue}"
                quickAddToPlPicker.value = false
            },
        )
    }
    if (localSearchOpen.value) {
        Dialog({ localSearchOpen.value = false }, DialogProperties(usePlatformDefaultWidth = false)) {
            // The panel object is rebuilt only when the catalog or the audible URI changes.
            // Between those, it keeps the values it was built with.
            remember(localCatalog, audibleUri) {
                TalvavelAppLocalSearchPanel(
                    localSearchText, builtinDictation, context, announcementText, voicePermission, localCatalog, model, localSearchOpen,
                    voiceSearchTarget, announcementVoicePrefix, billboardLocalIndex, billboardLocalIndexBusy, selectMultiple, multiSaving,
                    songInfoOpen, quickAddToPlPicker, quickSingleEntry, selectedTracks, rangeArmed, rangeAnchorUri, playlists, combinedHome,
                    searchSong, searchResults, page, currentPlaylist, deviceSearchText, hiddenRows, model, homeFileSearchText,
                    pendingStarEpochs, scope, queueMutex, queuePlayed, listSearch, listSearchKeyboard, knownVideoIds, pendingStarStates,
                    queueMembership, notice, sourcePlayed, playbackIntentEpoch, billboardPrefetchJob, billboardNextPending,
                    playlistMergeSources, popup, manualFaderDragging, manualFaderAwaitingRelease, crossfader, autoMix, crossfadeSeconds,
                    pitchSemitones, selectedFx, selectedLoop, fxStatus, autoMixBeforeFx, radioItems, undoRemoval, searchRevision,
                    sourceKnown, pendingSourceUri, playbackBaseItems, baseCursor, playbackOwner, queueSyncPending, pendingSyncOwner,
                    quickSingleSource, undoSecondsRemaining, undoBlankFlash, batchSwipeReveal, billboardResolved,
                    knownVideoIds[audibleUri].orEmpty(), billboardYear, billboardTracks, billboardResolving,
                )
            }.invoke()
        }
    }
    if (showSettingsMenu.value) {
        TeraSettingsPopup(commerce, { showSettingsMenu.value = false }) {
            showSettingsMenu.value = false
            // The settings popup's update action closes the popup first, then asks the updater for
            // a manual check.
            teraUpdater.check(manual = true)
        }
    }
    TeraUpdatePopup(teraUpdater)
    if (wifiAudioOpen.value) TalvavelAudioOutputDialog(onDismiss = { wifiAudioOpen.value = false })
    // A Wi-Fi output notice that still needs attention once its grace has passed opens the audio output, as CAST
    // does, once an incident.
    LaunchedEffect(commerce) {
        // Holds the id of the last notice acted on. It is local to this collection, so it starts
        // over when commerce changes and the effect restarts.
        var opened = 0L
        WifiMasterService.state.collect(PopupNoticeCollector { notice ->
            if (notice == null || !notice.needsAttention || notice.id == opened || commerce == null) return@PopupNoticeCollector
            // Waits until the notice's openAfter time on the elapsed-realtime clock. A time
            // already past gives a zero or negative delay, which returns at once.
            delay(notice.openAfter - SystemClock.elapsedRealtime())
            // Reads the state again after the wait. If the notice was replaced or cleared, or no
            // longer needs attention, nothing opens.
            if (WifiMasterService.state.value.popupNotice?.takeIf { it.id == notice.id }?.needsAttention != true) return@PopupNoticeCollector
            opened = notice.id
            // The output opens through talvavelAppPremium under "CAST". Whatever that call does,
            // the id is already recorded, so this incident is not acted on again.
            talvavelAppPremium(commerce.active, commerce, "CAST") { openAudiophiles.value = false; wifiAudioOpen.value = true }
        })
    }
    val naming = playlistNameDialog.value
    val renaming = renameIndex.value
    // One dialog serves both uses. A rename index, when set, wins over the naming value for the
    // title and for OK.
    if (naming != null || renaming != null) {
        val close = {
            playlistNameDialog.value = null
            renameIndex.value = null
        }
        TeraPopup(
            title = if (renaming != null) "RENAME PLAYLIST" else "NEW PLAYLIST",
            onDismiss = close,
            footer = {
                TeraPopupButton("OK", {
                    val name = playlistName.value.trim()
                    when {
                        // An empty or all-blank name keeps the dialog open and only shows a
                        // notice.
                        name.isEmpty() -> notice.value = "NAME REQUIRED"
                        renaming != null -> {
                            playlists.rename(renaming, name)
                            close()
                        }
                        else -> {
                            // When createUnique returns null, the selection and the open playlist
                            // are left as they are, and the dialog still closes.
                            val created = playlists.createUnique(name)
                            val moving = selectedTracks.value.values.toList()
                            // naming holds "CREATE", a playlist index as text, or "-1" from quick
                            // add. Only a valid index other than the queue moves the songs out.
                            // For example, "3" moves them out of playlist 3, while "CREATE", "-1"
                            // or the queue's index copy them with addEntries.
                            val source = naming?.toIntOrNull()
                            if (created != null && moving.isNotEmpty()) {
                                scope.launch {
                                    if (source != null && source in playlists.lists.indices && source != playlists.queueIndex) {
                                        playlists.moveEntriesTo(source, created, moving.mapTo(HashSet()) { it.uri })
                                    } else {
                                        playlists.addEntries(created, moving)
                                    }
                                    // The selection ends only after the move or add finishes,
                                    // since both steps run inside the same coroutine.
                                    exitSelection.run()
                                }
                            }
                            if (created != null) {
                                // The new playlist becomes both the shown and the store's active
                                // playlist, even while its songs are still being moved.
                                currentPlaylist.intValue = created
                                playlists.activate(created)
                            }
                            close()
                        }
                    }
                })
            },
        ) {
            OutlinedTextField(playlistName.value, { playlistName.value = it }, Modifier.fillMaxWidth().testTag("playlist-name"), singleLine = true)
        }
    }
    // The announcer screen is composed last, after every other popup and dialog.
    if (ttsOpen.value) TeraAnnouncerScreen { ttsOpen.value = false }
}
