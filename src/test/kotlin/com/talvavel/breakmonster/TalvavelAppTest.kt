/*
 * Runs the full TalvavelActivity under Robolectric, with PacedAudioTrack shadowing audio output,
 * through playback, queueing, list editing, playlist management, cloud import and deep links. A
 * RuleChain runs the licence rule before the compose rule. As a result, StandInTls.trustStandIns,
 * the reset of the playlist store singleton and the server properties all happen before the
 * activity launches. Playback tests tap a row, runService starts BreakPlaybackService from the
 * intent the tap queued, and waitFor polls BreakPlaybackService.snapshot while advancing both the
 * compose clock and the main looper. The addSong and row helpers write silent WAV files into the
 * open playlist and find rows inside playlist-list.
 */
package com.talvavel.breakmonster

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import com.talvavel.breakmonster.stubs.LicenseServerStandIn
import com.talvavel.breakmonster.stubs.StandInTls
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class TalvavelAppTest {
    /**
     * As the outer rule in the chain, before() runs ahead of the activity launch and after()
     * closes the server once the compose rule has finished.
     */
    private val licence = object : ExternalResource() {
        lateinit var server: LicenseServerStandIn
        override fun before() {
            StandInTls.trustStandIns()
            // The playlist store is a process-wide singleton: each test starts from the one its fresh preferences give.
            BreakPlaylistStore::class.java.getDeclaredField("sharedStore").apply { isAccessible = true }.set(null, null)
            server = LicenseServerStandIn()
            // Requests to the licence service base URL go to the local server's address through
            // this breakmonster.server.<url> property.
            System.setProperty("breakmonster.server.https://license-service.example/v1", server.address)
            // The start-up update check finds no server on this machine.
            System.setProperty("breakmonster.server.https://downloads.example/app-update.apk", "http://127.0.0.1:9/app-update.apk")
        }
        override fun after() = server.close()
    }
    private val compose = createAndroidComposeRule<TalvavelActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(licence).around(compose)

    /**
     * A getter rather than a stored value, so every read goes through BreakPlaylistStore.shared
     * after the reset in before().
     */
    private val playlists get() = BreakPlaylistStore.shared(ApplicationProvider.getApplicationContext())

    /** Puts a silent WAV named [title] ([seconds] long) into the open playlist and returns its URI. */
    private fun addSong(title: String, seconds: Double = 0.5): String {
        val file = File(compose.activity.filesDir, "$title.wav")
        // 16,000 bytes per second matches the header's 8,000 Hz, 16-bit mono format. For example,
        // 0.5 s gives 8,000 zero bytes, and zero samples are silence in signed 16-bit PCM.
        val pcm = ByteArray((16_000 * seconds).toInt())
        file.writeBytes(wavHeader(pcm.size) + pcm)
        val uri = Uri.fromFile(file).toString()
        // The store change goes through runOnIdle, so it runs on the main thread while composition
        // is idle.
        compose.runOnIdle { playlists.addUri(playlists.activeIndex, title, uri, false) }
        // The new row is scrolled into view.
        row(hasText(title))
        return uri
    }

    /**
     * Builds the 44-byte WAV header in little-endian order: PCM format 1, one channel, 8,000 Hz,
     * byte rate 16,000, block align 2 and 16 bits per sample. The RIFF size is 36 plus the data
     * size, which is the file length minus the first 8 bytes.
     */
    private fun wavHeader(size: Int): ByteArray = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + size); put("WAVEfmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
        putInt(8000); putInt(16000); putShort(2); putShort(16); put("data".toByteArray()); putInt(size)
    }.array()

    private var service: ServiceController<BreakPlaybackService>? = null

    @After
    fun stopService() { service?.destroy() }

    /** Runs the service the last tap started (Robolectric starts none by itself). */
    private fun runService() {
        val intent = shadowOf(compose.activity.application).nextStartedService
        // If a service already exists, the new intent goes to it with start id 2; otherwise a new
        // service is created and started with id 1.
        service = service?.withIntent(intent)?.startCommand(0, 2) ?: Robolectric.buildService(BreakPlaybackService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Polls the static snapshot for up to 15 s of real time. Each round moves the compose clock 20
     * ms, runs main-looper tasks due within 20 ms and sleeps 5 ms. On timeout, check fails with
     * the last snapshot in its message.
     */
    private fun waitFor(condition: (BreakPlaybackService.Snapshot) -> Boolean): BreakPlaybackService.Snapshot {
        val end = System.currentTimeMillis() + 15_000
        while (!condition(BreakPlaybackService.snapshot)) {
            check(System.currentTimeMillis() < end) { "Timed out at ${BreakPlaybackService.snapshot}" }
            compose.mainClock.advanceTimeBy(20)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        return BreakPlaybackService.snapshot
    }

    /** The row part [matcher] finds, scrolled into the open playlist's view. */
    private fun row(matcher: SemanticsMatcher) =
        compose.onNodeWithTag("playlist-list").performScrollToNode(matcher).let { compose.onNode(matcher and hasAnyAncestor(hasTestTag("playlist-list"))) }

    /**
     * Entry names of the active playlist, read straight from the store rather than from the
     * screen.
     */
    private fun openList() = playlists.lists[playlists.activeIndex].map { it.name }

    @Test
    fun mainScreenShowsTheTopNavigation() {
        compose.onNodeWithTag("top-navigation").assertIsDisplayed()
        compose.onNodeWithTag("playlist-title").assertIsDisplayed()
    }

    @Test
    fun tappingASongPlaysIt() {
        val uri = addSong("Tap Song")
        compose.onNodeWithText("Tap Song").performClick()
        // The tap only records a start request; the test checks that it targets
        // BreakPlaybackService and then starts the service itself.
        val intent = shadowOf(compose.activity.application).nextStartedService
        assertEquals(BreakPlaybackService::class.java.name, intent.component?.className)
        val service = Robolectric.buildService(BreakPlaybackService::class.java, intent).create().startCommand(0, 1)
        val end = System.currentTimeMillis() + 15_000
        // Unlike waitFor, this loop neither advances the compose clock nor fails on timeout; the
        // assertion after it reports a mismatch instead.
        while (!BreakPlaybackService.snapshot.playing && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        assertEquals(uri to "Tap Song", BreakPlaybackService.snapshot.trackUri to BreakPlaybackService.snapshot.trackName)
        service.destroy()
    }

    @Test
    fun songsStarredWhileAnotherPlaysAreTheNextTwoPlayed() {
        // At four seconds, Playing Song is still going while both stars are added and the queue
        // order is checked.
        val playing = addSong("Playing Song", 4.0)
        addSong("Later Song")
        val first = addSong("First Star", 3.0)
        val second = addSong("Second Star", 3.0)
        row(hasText("Playing Song")).performClick()
        runService()
        waitFor { it.playing && it.trackUri == playing }
        row(hasContentDescription("Add to QUEUE: First Star")).performClick()
        row(hasContentDescription("Add to QUEUE: Second Star")).performClick()
        // Each star goes right after the playing song (TeraQueuePolicy.starInsertionIndex), so the QUEUE reads second, first.
        compose.waitUntil(5_000) { compose.runOnIdle { playlists.lists[playlists.queueIndex].take(2).map { it.uri } } == listOf(second, first) }
        // Waits until the snapshot reports the queue's head, Second Star, as the standby track
        // before next() is called.
        waitFor { it.standbyTrackUri == second }
        BreakPlaybackService.next()
        waitFor { it.playing && it.trackUri == second }
        // No next() call here: First Star has to follow once Second Star's 3 s have played.
        waitFor { it.playing && it.trackUri == first }
    }

    @Test
    fun aNewStartResumesTheSongWhereTheServiceStopped() {
        val uri = addSong("Resume Song", 4.0)
        addSong("Other Song")
        row(hasText("Resume Song")).performClick()
        runService()
        // Holding out for a position above 1,500 ms means a restart from zero would fail the final
        // check.
        val stopped = waitFor { it.playing && it.position > 1_500 }.position
        service!!.destroy()
        service = null
        // The service is destroyed and dropped first, so the recreated activity starts with no
        // session running.
        compose.activityRule.scenario.recreate()
        // While no session runs, the saved song shows as the current one.
        compose.onNodeWithTag("now-playing").assertTextEquals("Resume Song")
        row(hasText("Resume Song")).performClick()
        runService()
        val resumed = waitFor { it.playing }
        assertEquals(uri, resumed.trackUri)
        // Allows 300 ms of slack below the stop point; for example, a stop at 1,620 accepts any
        // resumed position from 1,320 up.
        assertTrue(resumed.position >= stopped - 300)
    }

    @Test
    fun aListSearchWithoutMatchesSaysSo() {
        addSong("Only Song")
        compose.onNodeWithContentDescription("Search this list").performClick()
        compose.onNodeWithContentDescription("Search this list").performTextInput("zzzz")
        compose.onNodeWithText("No matching songs").assertIsDisplayed()
    }

    /** Opens a new empty playlist: the app opens the active one at its start. */
    private fun openNewPlaylist(name: String) {
        compose.runOnIdle { playlists.create(name) }
        compose.activityRule.scenario.recreate()
    }

    /** Taps a control of the now-playing bar once the screen has sampled the service. */
    private fun tapControl(label: String) {
        // 300 ms of compose time lets the bar's label catch up with the service, so the lookup by
        // label finds the button in its current state.
        compose.mainClock.advanceTimeBy(300)
        compose.onNodeWithContentDescription(label).performClick()
    }

    @Test
    fun pauseThenPlayGoesOnWithTheSameSong() {
        val uri = addSong("Pause Song", 4.0)
        row(hasText("Pause Song")).performClick()
        runService()
        waitFor { it.playing && it.position > 800 }
        tapControl("PAUSE")
        val held = waitFor { !it.playing }.position
        tapControl("PLAY")
        val going = waitFor { it.playing }
        assertEquals(uri, going.trackUri)
        // The resumed position may be at most 100 ms below the held one; for example, held at 950
        // requires 850 or more.
        assertTrue(going.position >= held - 100)
    }

    @Test
    fun withTheListRepeatingTheLastSongIsFollowedByTheFirst() {
        openNewPlaylist("Loop")
        val first = addSong("Loop First", 2.0)
        addSong("Loop Last", 2.0)
        // Buttons are found by their current label, so tapping REPEAT OFF turns repeat on.
        tapControl("REPEAT OFF")
        row(hasText("Loop Last")).performClick()
        runService()
        waitFor { it.playing }
        // Starting at Loop Last, NEXT with repeat on has to land on Loop First.
        tapControl("NEXT")
        waitFor { it.playing && it.trackUri == first }
    }

    @Test
    fun randomPlaysEverySongOfAFourSongListOnceBeforeAnyRepeats() {
        openNewPlaylist("Four")
        val songs = (1..4).map { addSong("Random $it", 2.0) }
        // Both buttons are tapped from their OFF labels, turning random and repeat on, which the
        // saved checkpoint check at the end confirms.
        tapControl("RANDOM OFF")
        tapControl("REPEAT OFF")
        row(hasText("Random 1")).performClick()
        runService()
        // Each next() must give a song different from the previous one. With four plays of a
        // four-song list, the set comparison passes only if no song played twice.
        val played = mutableListOf(waitFor { it.playing }.trackUri)
        repeat(3) {
            BreakPlaybackService.next()
            played += waitFor { it.playing && it.trackUri != played.last() }.trackUri
        }
        assertEquals(songs.toSet(), played.toSet())
        // The checkpoint saves the chosen modes.
        val saved = TeraPlaybackResumeStore(compose.activity).load()!!
        assertTrue(saved.random && saved.repeat)
    }

    @Test
    fun aListCrossfadesIntoItsSecondSongWithoutTheMixPanelOpened() {
        openNewPlaylist("Mix")
        // With 8 s songs and the 6 s automix, the crossfade must start at or after 8 − 6 = 2 s,
        // hence the 2,000 ms check below.
        addSong("Mix First", 8.0)
        val second = addSong("Mix Second", 8.0)
        row(hasText("Mix First")).performClick()
        runService()
        // The panel's automix (on, 6 s) starts the crossfade 6 s before the first song's end.
        val crossing = waitFor { it.crossfading }
        assertTrue(crossing.trackUri != second && crossing.position >= 2_000)
        waitFor { it.trackUri == second }
    }

    @Test
    fun aRepeatChosenWhileTheLastSongPlaysGoesOnWithTheFirst() {
        openNewPlaylist("Live Loop")
        val first = addSong("Live First", 2.0)
        addSong("Live Last", 2.0)
        row(hasText("Live Last")).performClick()
        runService()
        waitFor { it.playing }
        // Repeat is switched on only after Live Last is already playing, so the service has to
        // pick up the change mid-song.
        tapControl("REPEAT OFF")
        waitFor { it.playing && it.trackUri == first }
        assertTrue(TeraPlaybackResumeStore(compose.activity).load()!!.repeat)
    }

    @Test
    fun starringASongQueuesIt() {
        val uri = addSong("Star Song")
        // Starring puts the song into the list at queueIndex, and the same button then reads
        // Remove from QUEUE.
        compose.onNodeWithContentDescription("Add to QUEUE: Star Song").performClick()
        compose.waitUntil(5_000) { compose.runOnIdle { playlists.lists[playlists.queueIndex].any { it.uri == uri } } }
        compose.onNodeWithContentDescription("Remove from QUEUE: Star Song").assertIsDisplayed()
        // The QUEUE page lists it under the queue console.
        compose.onNodeWithContentDescription("QUEUE").performClick()
        // The match uses substring = true, since the queue row's text need not be exactly the
        // title.
        compose.onNodeWithTag("queue-list").performScrollToNode(hasText("Star Song", substring = true))
    }

    @Test
    fun swipeRemoveCanBeUndoneAndOtherwiseCommits() {
        addSong("Keep Song")
        // Back left before release cancels; released far enough right it removes.
        compose.onNodeWithText("Keep Song").performTouchInput { down(centerLeft); moveTo(centerRight); moveTo(center); up() }
        // No UNDO bar after the cancelled swipe means no removal was started.
        assertTrue(compose.onAllNodesWithText("UNDO").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Keep Song").performTouchInput { swipeRight() }
        compose.onNodeWithText("UNDO").performClick()
        // 7,000 ms of compose time runs out any pending removal, so the undone song must still be
        // in the list.
        compose.mainClock.advanceTimeBy(7_000)
        assertTrue("Keep Song" in openList())
        compose.onNodeWithText("Keep Song").performTouchInput { swipeRight() }
        // Without UNDO, the same wait lets the removal commit.
        compose.mainClock.advanceTimeBy(7_000)
        compose.waitForIdle()
        assertTrue("Keep Song" !in openList())
    }

    @Test
    fun selectedSongsCarriedUpGoToAnotherPlaylist() {
        addSong("First Pick")
        addSong("Second Pick")
        val target = compose.runOnIdle { playlists.create("Target") }
        // The long press opens a selection on First Pick, and the tap adds Second Pick to it.
        compose.onNodeWithText("First Pick").performTouchInput { longClick() }
        compose.onNodeWithText("Second Pick").performClick()
        val row = compose.onNodeWithText("First Pick").fetchSemanticsNode().boundsInRoot.center
        // After a 1,000 ms hold, the drag moves up 40 px and then to y = 10 near the top. The
        // Target tile is looked up only after this move.
        compose.onRoot().performTouchInput { down(row); advanceEventTime(1_000); moveTo(row - Offset(0f, 40f)) }
        compose.onRoot().performTouchInput { moveTo(Offset(row.x, 10f)) }
        val tile = compose.onAllNodesWithText("Target").onLast().fetchSemanticsNode().boundsInRoot.center
        // After reaching the tile, a further 1 px move gives a second move event over it before
        // release.
        compose.onRoot().performTouchInput { moveTo(tile); moveTo(tile + Offset(1f, 1f)); up() }
        // Both selected songs must arrive in Target in list order.
        compose.waitUntil(5_000) { compose.runOnIdle { playlists.lists[target].map { it.name } } == listOf("First Pick", "Second Pick") }
    }

    @Test
    fun aSongOfTheHomeMirrorDroppedOnAPlaylistTileMovesThere() {
        // Played from its playlist, the list is what HOME mirrors; there a hold drags once the selection is open and empty.
        compose.runOnIdle { playlists.create("Mirror Source") }
        val target = compose.runOnIdle { playlists.create("Mirror Target") }
        compose.onNodeWithTag("playlist-title").performClick()
        compose.onAllNodesWithText("Mirror Source").onLast().performClick()
        addSong("Mirror Song")
        compose.onNodeWithText("Mirror Song").performClick()
        compose.onNodeWithContentDescription("HOME").performClick()
        compose.onNodeWithText("Mirror Song").performTouchInput { longClick() }
        // This tap follows the long press, so the hold below starts with the selection open and
        // empty.
        compose.onNodeWithText("Mirror Song").performClick()
        val row = compose.onNodeWithText("Mirror Song").fetchSemanticsNode().boundsInRoot.center
        compose.onRoot().performTouchInput { down(row); advanceEventTime(1_000); moveTo(row - Offset(0f, 40f)); moveTo(Offset(row.x, 10f)) }
        val tile = compose.onAllNodesWithText("Mirror Target").onLast().fetchSemanticsNode().boundsInRoot.center
        compose.onRoot().performTouchInput { moveTo(tile); moveTo(tile + Offset(1f, 1f)); up() }
        compose.waitUntil(5_000) { compose.runOnIdle { playlists.lists[target].map { it.name } } == listOf("Mirror Song") }
    }

    @Test
    fun aSongHeldWithNothingSelectedIsDraggedToANewPlace() {
        addSong("Move Me")
        addSong("Stay Put")
        compose.onNodeWithText("Move Me").performTouchInput { longClick() }
        compose.onNodeWithText("Move Me").performClick()
        val row = compose.onNodeWithText("Move Me").fetchSemanticsNode().boundsInRoot.center
        // Moving 60 px down from its centre carries Move Me past Stay Put, so the list ends with
        // Stay Put then Move Me.
        compose.onRoot().performTouchInput { down(row); advanceEventTime(1_000); moveTo(row + Offset(0f, 30f)); moveTo(row + Offset(0f, 60f)); up() }
        compose.waitUntil(5_000) { openList().takeLast(2) == listOf("Stay Put", "Move Me") }
    }

    @Test
    fun pickerCreatesRenamesAndDeletesAPlaylist() {
        // NEW in the picker a song's ADD button opened takes that song into the new playlist.
        addSong("Solo Song")
        // Matching through the song-row ancestor ties this ADD button to Solo Song's row.
        compose.onNode(hasContentDescription("ADD") and hasAnyAncestor(hasTestTag("song-row") and hasText("Solo Song"))).performClick()
        compose.onNodeWithContentDescription("Add a new empty playlist").performClick()
        compose.onNodeWithTag("playlist-name").performTextInput("Solo List")
        compose.onNodeWithText("OK").performClick()
        // Polls the store until a list named Solo List exists that holds exactly Solo Song.
        compose.waitUntil(5_000) { compose.runOnIdle { playlists.availableIndices().any { playlists.displayName(it) == "Solo List" && playlists.lists[it].map { e -> e.name } == listOf("Solo Song") } } }
        compose.onNodeWithTag("playlist-title").performClick()
        compose.onNodeWithContentDescription("Add a new empty playlist").performClick()
        compose.onNodeWithTag("playlist-name").performTextInput("Road Trip")
        compose.onNodeWithText("OK").performClick()
        // single fails if no list has that name, or if more than one does.
        val created = compose.runOnIdle { playlists.availableIndices().single { playlists.displayName(it) == "Road Trip" } }
        // The title and header also show the open playlist; the picker's tile is the last node with its name.
        compose.onAllNodesWithText("Road Trip").onLast().performTouchInput { longClick() }
        compose.onNodeWithContentDescription("RENAME selected playlist").performClick()
        compose.onNodeWithTag("playlist-name").performTextReplacement("Road Trip 2")
        compose.onNodeWithText("OK").performClick()
        compose.runOnIdle { assertEquals("Road Trip 2", playlists.displayName(created)) }
        // A deletion waits for its UNDO to run out.
        repeat(2) { attempt ->
            compose.onAllNodesWithText("Road Trip 2").onLast().performTouchInput { longClick() }
            compose.onNodeWithContentDescription("DELETE selected playlist").performClick()
            // The bar names one playlist and a 6 s countdown, and the 7,000 ms advance below runs
            // past it.
            compose.onNodeWithText("1 PL · DELETE IN 6s").assertExists()
            if (attempt == 0) compose.onNodeWithText("UNDO").performClick()
            compose.mainClock.advanceTimeBy(7_000)
            // On the first pass UNDO was tapped, so the list must remain; on the second pass the
            // countdown ran out, so it must be gone.
            compose.runOnIdle { assertEquals(attempt == 0, created in playlists.availableIndices()) }
        }
    }

    @Test
    fun mergePickerMergesTheDroppedPlaylistIntoTheTarget() {
        compose.runOnIdle {
            // Each new list gets one song named after it, with a file URI that nothing in the test
            // creates.
            listOf("Rock", "Jazz").forEach { name -> playlists.addUri(playlists.create(name), "$name Song", "file:///$name.mp3", false) }
        }
        compose.onNodeWithTag("playlist-title").performClick()
        compose.onAllNodesWithText("Rock").onLast().performTouchInput { longClick() }
        compose.onNodeWithContentDescription("MERGE selected playlist").performClick()
        compose.onAllNodesWithText("Jazz").onLast().performClick()
        // Rock is held, MERGE is chosen, Jazz is tapped into the selection and DONE is pressed
        // before the drag.
        compose.onNodeWithContentDescription("DONE selected playlist").performClick()
        // In the merge picker the first chosen playlist is dragged onto the other.
        val rock = compose.onAllNodesWithText("Rock").onLast().fetchSemanticsNode().boundsInRoot.center
        val jazz = compose.onAllNodesWithText("Jazz").onLast().fetchSemanticsNode().boundsInRoot.center
        compose.onRoot().performTouchInput { down(rock); moveTo(rock + Offset(40f, 40f)); moveTo(jazz); moveTo(jazz + Offset(1f, 1f)); up() }
        compose.waitForIdle()
        // The merged list must be named Rock + Jazz, hold Rock Song before Jazz Song, and leave
        // neither source list behind.
        val merged = compose.runOnIdle { playlists.availableIndices().single { playlists.displayName(it) == "Rock + Jazz" } }
        assertEquals(listOf("Rock Song", "Jazz Song"), compose.runOnIdle { playlists.lists[merged].map { it.name } })
        assertTrue(compose.runOnIdle { playlists.availableIndices().none { playlists.displayName(it) in setOf("Rock", "Jazz") } })
    }

    @Test
    fun cloudSearchFindsAPlaylistOnTheSiteAndImportsIt() {
        // The servers object works from cacheDir/servers: library/Summer.zip holds a two-track
        // playlist.json, and Summer.zip.name gives the display name Summer Library.
        val folder = File(compose.activity.cacheDir, "servers").apply { mkdirs() }
        File(folder, "library").mkdirs()
        java.util.zip.ZipOutputStream(File(folder, "library/Summer.zip").outputStream()).use { zip ->
            zip.putNextEntry(java.util.zip.ZipEntry("playlist.json"))
            zip.write("""{"version":1,"title":"Summer","tracks":[{"id":"dQw4w9WgXcQ","title":"First"},{"id":"9bZkp7q19f0","title":"Second"}]}""".toByteArray())
        }
        File(folder, "library/Summer.zip.name").writeText("Summer Library")
        val servers = standin.AppServersStandIn(folder, "admin-key-0123456789").start()
        // The library host and TeraCloudProtocol.SITE both route to the one local server address.
        listOf("https://library.example", TeraCloudProtocol.SITE).forEach { System.setProperty("breakmonster.server.$it", servers.address) }
        try {
            compose.onNodeWithTag("playlist-title").performClick()
            compose.onNodeWithContentDescription("Import playlist").performClick()
            // The import screen's WebView is found in the view tree; !! fails the test if none is
            // there.
            val web = compose.runOnIdle { findWebView(compose.activity.window.decorView)!! }
            val site = shadowOf(web)
            assertEquals(servers.address, site.lastLoadedUrl)
            // Robolectric's WebView runs no page: the test plays the site's part through the two bridges.
            compose.runOnIdle { site.webViewClient.onPageFinished(web, servers.address) }
            compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("summer")
            compose.onAllNodes(hasSetTextAction()).onLast().performImeAction()
            // The typed query must reach the page as a quoted string inside the evaluated
            // JavaScript.
            assertTrue(site.lastEvaluatedJavascript.contains("\"summer\""))
            (site.getJavascriptInterface("BrakePlaylistResults") as TeraPlaylistResultsBridge).present("""[{"title":"Summer","detail":"2 songs"}]""")
            // The list handed to the results bridge shows as one found playlist.
            compose.onNodeWithText("FOUND 1 PLAYLISTS").assertIsDisplayed()
            compose.onAllNodesWithText("Summer").onLast().performClick()
            // Picking the result must make the app click the page's first button.
            assertTrue(site.lastEvaluatedJavascript.contains("querySelectorAll('button')[0]"))
            (site.getJavascriptInterface("TeraCloudState") as TeraCloudNativeStateBridge).sync("""{"readyTitle":"Summer","trackCount":"2","canImport":true}""")
            // IMPORT is pressed once the state bridge has reported Summer ready with two tracks
            // and canImport true.
            compose.onNodeWithText("IMPORT").performClick()
            // The file import: the playlist file the site offers, as the system picker hands it back.
            Robolectric.setupContentProvider(BackupAndCloudTest.Files::class.java, "test.files")
            val file = Uri.parse("content://test.files/Summer.zip")
            shadowOf(compose.activity.contentResolver).registerInputStream(file, java.net.URL("${servers.address}/api/library/download?key=Summer.zip").openStream())
            val pick = shadowOf(compose.activity).nextStartedActivityForResult
            compose.runOnIdle { shadowOf(compose.activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(file)) }
            // Exactly one list named Summer must appear, holding First then Second.
            compose.waitUntil(10_000) {
                compose.runOnIdle { playlists.availableIndices().filter { playlists.displayName(it) == "Summer" }.map { index -> playlists.lists[index].map { it.name } } } ==
                    listOf(listOf("First", "Second"))
            }
            // A CLOUD LIBRARY item goes to the backup restore, which the blank literals of PlaylistBackup stop.
            compose.onNodeWithTag("playlist-title").performClick()
            compose.onNodeWithContentDescription("Import playlist").performClick()
            compose.onNodeWithText("LIBRARY ▾").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Summer Library").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Summer Library").performClick()
            compose.onAllNodesWithText("IMPORT").onLast().performClick()
            val end = System.currentTimeMillis() + 10_000
            // Waits up to 10 s of real time for a toast starting with LOAD FAILED, idling compose
            // and the main looper each round.
            while (ShadowToast.getTextOfLatestToast()?.startsWith("LOAD FAILED") != true && System.currentTimeMillis() < end) {
                compose.waitForIdle()
                ShadowLooper.idleMainLooper()
                Thread.sleep(20)
            }
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("LOAD FAILED"))
        } finally {
            // Runs even when an assertion fails, so no later test is sent to a stopped server.
            servers.stop()
            listOf("https://library.example", TeraCloudProtocol.SITE).forEach { System.clearProperty("breakmonster.server.$it") }
        }
    }

    @Test
    fun purchaseAndCloudLinksReachTheirHandlers() {
        // A separate activity is built directly with a purchase link, apart from the compose
        // rule's activity.
        val controller = Robolectric.buildActivity(TalvavelActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("talvavel://purchase/yearly"))).setup()
        ShadowLooper.idleMainLooper()
        // The yearly purchase link must open the CONFIRM_PLAN popup.
        assertEquals(TeraCommercePopup.CONFIRM_PLAN, controller.get().teraCommerce.popup)
        // A link from an unknown host is refused before anything is fetched, and the link is consumed.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("talvavel://save-playlist?url=https%3A%2F%2Funknown.example%2Fapi%2Ftransfers%2Fabc")))
        // The stored incomingCloudUri must carry the brakemonster scheme rather than the scheme of
        // the link as sent.
        assertEquals("brakemonster", controller.get().incomingCloudUri?.scheme)
        // incomingCloudUri must go back to null within 10 s, which is how the test sees that the
        // link was consumed.
        compose.waitUntil(10_000) { controller.get().incomingCloudUri == null }
    }
}
