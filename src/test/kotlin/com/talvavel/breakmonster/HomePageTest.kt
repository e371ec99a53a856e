package com.talvavel.breakmonster

import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.talvavel.breakmonster.stubs.LicenseServerStandIn
import com.talvavel.breakmonster.stubs.StandInTls
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.schabi.newpipe.extractor.StreamingService
import standin.HomeBackendStandInServer
import standin.YoutubeStandInServer

/** The HOME page from the app's start: its discovery list, RETRY DISCOVERY, a tapped song playing and SEARCH SONG. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class HomePageTest {
    private val homeProperty = "breakmonster.server.https://playlist.backend.example"
    private val homePort = ServerSocket(0).use { it.localPort }
    private val folder = TemporaryFolder()
    private val servers = object : ExternalResource() {
        lateinit var licence: LicenseServerStandIn
        override fun before() {
            StandInTls.trustStandIns()
            licence = LicenseServerStandIn()
            System.setProperty("breakmonster.server.https://license-service.example/v1", licence.address)
            // The start-up update check finds no server on this machine.
            System.setProperty("breakmonster.server.https://downloads.example/app-update.apk", "http://127.0.0.1:9/app-update.apk")
            // Nothing answers on this port until the test starts the HOME stand-in there.
            System.setProperty(homeProperty, "http://127.0.0.1:$homePort")
        }
        override fun after() {
            licence.close()
            System.clearProperty(homeProperty)
        }
    }
    private val compose = createAndroidComposeRule<TalvavelActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(folder).around(servers).around(compose)

    private fun wav(file: File) = file.writeBytes(java.nio.ByteBuffer.allocate(44 + 8000).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + 8000); put("WAVEfmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
        putInt(8000); putInt(16000); putShort(2); putShort(16); put("data".toByteArray()); putInt(8000)
    }.array())

    // HOME's start answer has no further page (TalvavelDiscovery.start gives hasMore false), so LOAD MORE SONGS is
    // never offered after HOME; an unreachable backend shows the error and RETRY DISCOVERY instead.
    @Test
    fun homeRetriesDiscoveryLoadsEveryPageAndATappedSongPlays() {
        repeat(60) { wav(File(folder.root, "Song %02d.wav".format(it))) }
        compose.onNodeWithContentDescription("HOME").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("RETRY DISCOVERY").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Try SEARCH SONG: ", substring = true).assertIsDisplayed()

        YoutubeStandInServer(folder.root).use { youtube ->
            HomeBackendStandInServer(folder.root, youtube::idOf, port = homePort).use {
                HttpsURLConnection.setDefaultSSLSocketFactory(youtube.sslContext.socketFactory)
                StreamingService.baseUrl = youtube.baseUrl
                compose.onNodeWithText("RETRY DISCOVERY").performClick()
                compose.waitUntil(10_000) { compose.onAllNodesWithText("Song 00").fetchSemanticsNodes().isNotEmpty() }
                // The start answer holds the first 50 songs and /api/playlist/page the other 10.
                compose.onNode(hasScrollAction()).performScrollToNode(hasText("Song 59"))
                compose.onNodeWithText("Song 59").performClick()

                val intent = shadowOf(compose.activity.application).nextStartedService
                assertEquals(BreakPlaybackService::class.java.name, intent.component?.className)
                BreakPlaybackService.setProAccess(true)
                val service = Robolectric.buildService(BreakPlaybackService::class.java, intent).create().startCommand(0, 1)
                val end = System.currentTimeMillis() + 15_000
                while (!BreakPlaybackService.snapshot.playing && System.currentTimeMillis() < end) {
                    ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
                    Thread.sleep(5)
                }
                val watchUrl = "https://www.youtube.com/watch?v=" + youtube.idOf(File(folder.root, "Song 59.wav"))
                assertEquals(watchUrl to "Song 59", BreakPlaybackService.snapshot.trackUri to BreakPlaybackService.snapshot.trackName)
                service.destroy()
                BreakPlaybackService.setProAccess(false)
            }
        }
    }

    @Test
    fun searchSongListsTheFoundSongsInPlaceOfTheFeed() {
        listOf("Night Drive", "Morning Run").forEach { wav(File(folder.root, "$it.wav")) }
        compose.onNodeWithContentDescription("HOME").performClick()
        YoutubeStandInServer(folder.root).use { youtube ->
            HttpsURLConnection.setDefaultSSLSocketFactory(youtube.sslContext.socketFactory)
            StreamingService.baseUrl = youtube.baseUrl
            compose.onNode(hasSetTextAction()).performTextInput("night drive")
            compose.onNode(hasSetTextAction()).performImeAction()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Night Drive").fetchSemanticsNodes().isNotEmpty() }
            assertEquals(0, compose.onAllNodesWithText("Morning Run").fetchSemanticsNodes().size)
            // A found song carried up onto a playlist tile is saved there as a .bmq file (saveSearchToPlaylist).
            val store = BreakPlaylistStore.shared(compose.activity)
            val target = compose.runOnIdle { store.create("Found Songs") }
            val row = compose.onNodeWithText("Night Drive").fetchSemanticsNode().boundsInRoot.center
            compose.onRoot().performTouchInput { down(row); advanceEventTime(1_000); moveTo(row - Offset(0f, 40f)); moveTo(Offset(row.x, 10f)) }
            val tile = compose.onAllNodesWithText("Found Songs").onLast().fetchSemanticsNode().boundsInRoot.center
            compose.onRoot().performTouchInput { moveTo(tile); moveTo(tile + Offset(1f, 1f)); up() }
            compose.waitUntil(5_000) { compose.runOnIdle { store.lists[target].isNotEmpty() } }
            val saved = store.lists[target].single()
            val id = youtube.idOf(File(folder.root, "Night Drive.wav"))
            assertEquals(listOf("Night Drive", "SEARCH_SAVE", id), listOf(saved.name, saved.sourceKind, saved.videoId))
            assertEquals(id, BmqCodec.decode(File(Uri.parse(saved.uri).path!!).readText()))
        }
    }
}
