/*
 * Drives three discovery flows from the app's first screen: a BILLBOARD year whose song resolves
 * through YoutubeStandInServer, a device file found by local search, and a country's station from
 * RadioBrowserStandInServer that is starred and played. The rule chain starts the temporary folder
 * first, then the licence server and its properties, and only then the Compose activity, so the
 * activity starts with the addresses already in place; teardown runs in reverse. Robolectric only
 * records a started service without running it, so playedUri builds BreakPlaybackService itself
 * from the queued intent and waits until it plays. clear() removes the radio properties and
 * favourites one test leaves behind.
 */
package com.talvavel.breakmonster

import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.talvavel.breakmonster.stubs.LicenseServerStandIn
import com.talvavel.breakmonster.stubs.StandInTls
import java.io.File
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
import standin.RadioBrowserStandInServer
import standin.YoutubeStandInServer

/** The BILLBOARD page, the local search and the radio page, each from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class TalvavelDiscoveryPagesTest {
    /**
     * Three mirror base URLs, used only to build the property names that the radio test sets and
     * clear() removes.
     */
    private val radioMirrors = listOf("de1", "at1", "nl1").map { "https://$it.api.radio-browser.info" }
    /**
     * Rule that starts LicenseServerStandIn and publishes its address before the activity
     * launches, then closes the server after the activity is gone.
     */
    private val licence = object : ExternalResource() {
        lateinit var server: LicenseServerStandIn
        override fun before() {
            StandInTls.trustStandIns()
            server = LicenseServerStandIn()
            System.setProperty("breakmonster.server.https://license-service.example/v1", server.address)
            // The start-up update check finds no server on this machine.
            System.setProperty("breakmonster.server.https://downloads.example/app-update.apk", "http://127.0.0.1:9/app-update.apk")
        }
        override fun after() = server.close()
    }
    private val compose = createAndroidComposeRule<TalvavelActivity>()
    val folder = TemporaryFolder()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(folder).around(licence).around(compose)

    /**
     * Looked up on each use from the current activity, so it returns the BreakMonsterModel that
     * the screen itself holds.
     */
    private val model get() = ViewModelProvider(compose.activity)[BreakMonsterModel::class.java]

    @After fun clear() {
        radioMirrors.forEach { System.clearProperty("breakmonster.server.$it") }
        // Removes every saved radio favourite, iterating over a copied list so removal does not
        // disturb the loop.
        RadioFavoritesStore.shared(ApplicationProvider.getApplicationContext()).let { store ->
            store.entries.toList().forEach { store.remove(it.url) }
        }
    }

    /** A silent WAV of [seconds] (YouTube search keeps songs of 30 s and more). */
    private fun wav(file: File, seconds: Int = 1): File = file.apply {
        // The header declares 8000 samples per second, one channel and 2 bytes a sample, which
        // makes 16000 bytes a second; 31 seconds gives 496000 bytes of silence.
        val pcm = ByteArray(16000 * seconds)
        // A 44-byte RIFF header in little-endian order; the RIFF size is 36 plus the data size,
        // which covers everything after the first 8 bytes.
        writeBytes(java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVEfmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
            putInt(8000); putInt(16000); putShort(2); putShort(16); put("data".toByteArray()); putInt(pcm.size)
        }.array() + pcm)
    }

    /** Runs the service the app started until it plays; returns what it plays. */
    private fun playedUri(): String? {
        // Waits up to 15 s for the app to request BreakPlaybackService.
        compose.waitUntil(15_000) { shadowOf(compose.activity.application).peekNextStartedService() != null }
        BreakPlaybackService.setProAccess(true)
        val intent = shadowOf(compose.activity.application).nextStartedService
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1, as a first start
        // would.
        val service = Robolectric.buildService(BreakPlaybackService::class.java, intent).create().startCommand(0, 1)
        val end = System.currentTimeMillis() + 15_000
        // Polls for up to 15 s, pumping the main looper in 20 ms slices and sleeping briefly so
        // background loading can finish.
        while (!BreakPlaybackService.snapshot.playing && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        // The URI is read before the service is destroyed, and destroying it keeps the service
        // from outliving the test.
        return BreakPlaybackService.snapshot.trackUri.also { service.destroy() }
    }

    @Test
    fun aBillboardYearPlaysItsSongThroughTheYoutubeStandIn() {
        // 31 seconds keeps the file above the 30 s minimum that the YouTube search keeps.
        val song = wav(File(folder.root, "Placeholder Artist 2000-1 Placeholder Song 2000-1.wav"), 31)
        YoutubeStandInServer(folder.root).use { youtube ->
            HttpsURLConnection.setDefaultSSLSocketFactory(youtube.sslContext.socketFactory)
            StreamingService.baseUrl = youtube.baseUrl
            compose.onNodeWithContentDescription("BILLBOARD").performClick()
            compose.onNodeWithText("YEARS").performClick()
            // The wheel opens the centred year: a first tap centres 2000, the second opens it.
            compose.onNode(hasScrollAction() and hasAnyAncestor(isDialog())).performScrollToNode(hasText("2000"))
            compose.onNodeWithText("2000").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("2000").performClick()
            // The chart header with its count of 3 shows that the year's list has loaded before a
            // song is tapped.
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("BILLBOARD TOP 100 • 3")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Placeholder Artist 2000-1 — Placeholder Song 2000-1").performClick()
            // The expected address is the watch URL built from the id the server gave this WAV
            // file.
            assertEquals("https://www.youtube.com/watch?v=${youtube.idOf(song)}", playedUri())
        }
    }

    @Test
    fun localSearchFindsADeviceSongByAWordAndPlaysIt() {
        // Writing the file and refreshing the owned items run on the UI thread; the file is
        // returned so its URI can be compared after playback.
        val song = compose.runOnUiThread { wav(File(model.brakeMonsterDir.apply { mkdirs() }, "Lantern Song.wav")).also { model.refreshOwnedItems() } }
        // The listed name has no extension, so a match shows the refresh picked up the new file.
        compose.waitUntil(10_000) { model.allMusicItems.any { it.name == "Lantern Song" } }
        compose.onNodeWithContentDescription("LOCAL SEARCH").performClick()
        // The lowercase word must find the capitalised title.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("lantern")
        compose.onNodeWithText("Lantern Song").performClick()
        assertEquals(Uri.fromFile(song).toString(), playedUri())
        // No dialog remains after a result is picked, so choosing a song closes the search.
        assertEquals(0, compose.onAllNodes(isDialog()).fetchSemanticsNodes().size)
    }

    @Test
    fun radioPageListsACountrysStationsPlaysAndStarsOne() {
        wav(File(folder.root, "one.wav"))
        // One Slovenian station whose file field names the one.wav written just above.
        File(folder.root, "stations.json").writeText("""[{"name":"Radio One","countrycode":"SI","votes":9,"file":"one.wav"}]""")
        RadioBrowserStandInServer(folder.root).use { server ->
            radioMirrors.forEach { System.setProperty("breakmonster.server.$it", server.baseUrl) }
            compose.onNodeWithContentDescription("RADIO").performClick()
            compose.onNodeWithTag("radio-countries").performClick()
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("SLOVENIA"))
            compose.onNodeWithText("SLOVENIA").performClick()
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("Radio One")).fetchSemanticsNodes().isNotEmpty() }
            // The star is tapped before the station plays, and the shared store returns what the
            // screen saved.
            compose.onNodeWithContentDescription("Save radio favorite: Radio One").performClick()
            assertEquals(listOf("Radio One"), RadioFavoritesStore.shared(compose.activity).entries.map { it.name })
            compose.onNodeWithText("Radio One").performClick()
            compose.waitUntil(5_000) { shadowOf(compose.activity.application).peekNextStartedService() != null }
            // The active item's URI starting with the server's base URL shows the station played
            // from that server.
            assertTrue(model.activePlaybackItemUri!!.startsWith(server.baseUrl))
        }
    }
}
