/*
 * Drives the RadioHub screen and RadioDirectory with each radio directory mirror redirected
 * through a breakmonster.server.<mirror> system property. The first test writes two audio files
 * and a stations.json for RadioBrowserStandInServer, then opens SLOVENIA from the country list. It
 * checks that only SI stations appear, plays one and compares the streamed bytes, then stars two
 * stations and drags one to reorder the favourites. The second test points every mirror at a port
 * that refuses connections and expects an IllegalStateException that says so. The @After hook
 * removes the properties and empties the shared favourites store.
 */
package com.talvavel.breakmonster

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.RadioBrowserStandInServer

@RunWith(RobolectricTestRunner::class)
class RadioHubTest {
    @get:Rule val folder = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The same three base URLs are redirected and cleared, so whichever mirror is tried reaches
     * the test's server.
     */
    private val mirrors = listOf("de1", "at1", "nl1").map { "https://$it.api.radio-browser.info" }

    @After fun clear() {
        // Clearing the overrides keeps a later test from being sent to this test's closed server.
        mirrors.forEach { System.clearProperty("breakmonster.server.$it") }
        // The favourites store is one per process; later tests start from an empty one.
        RadioFavoritesStore.shared(ApplicationProvider.getApplicationContext()).let { store ->
            store.entries.toList().forEach { store.remove(it.url) }
        }
    }

    @Test
    fun countryStationsPlayStarAndReorderFavourites() {
        File(folder.root, "one.mp3").writeBytes(ByteArray(2048) { it.toByte() })
        File(folder.root, "two.mp3").writeBytes(ByteArray(1024) { 7 })
        // Three stations: two with countrycode SI and one with AT, which must not appear once
        // SLOVENIA is picked; each file field names the audio played for that station.
        File(folder.root, "stations.json").writeText(
            """[{"name":"Radio Two","countrycode":"SI","votes":5,"file":"two.mp3"},
               {"name":"Radio One","countrycode":"SI","votes":9,"file":"one.mp3"},
               {"name":"Radio Elsewhere","countrycode":"AT","votes":99,"file":"one.mp3"}]"""
        )
        RadioBrowserStandInServer(folder.root).use { server ->
            mirrors.forEach { System.setProperty("breakmonster.server.$it", server.baseUrl) }
            // Set by onPlay when a station row is tapped, and read afterwards to fetch the stream
            // that was handed over.
            var played: RadioStation? = null
            Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
                .setContent { RadioHub(onClose = {}, onPlay = { played = it }, embedded = true) }
            compose.onNodeWithTag("radio-countries").performClick()
            // The country list scrolls, so SLOVENIA is brought into view before the click.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("SLOVENIA"))
            compose.onNodeWithText("SLOVENIA").performClick()
            // The station list arrives later than the click; the test waits up to 5,000 ms for
            // Radio Two to appear.
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("Radio Two")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("SLOVENIA · RADIO STATIONS").assertExists()
            assertEquals(0, compose.onAllNodes(hasText("Radio Elsewhere")).fetchSemanticsNodes().size)
            compose.onNodeWithText("Radio One").performClick()
            // The played URL is fetched directly and must return one.mp3's 2,048 bytes unchanged.
            assertArrayEquals(File(folder.root, "one.mp3").readBytes(), URL(played!!.url).readBytes())

            compose.onNodeWithContentDescription("Save radio favorite: Radio One").performClick()
            compose.onNodeWithContentDescription("Save radio favorite: Radio Two").performClick()
            compose.onNodeWithTag("radio-favorites").performClick()
            compose.onNodeWithText("FAVORITES · 2").assertExists()
            // A long press and drag moves Radio One below Radio Two; the new order is stored.
            compose.onNodeWithText("Radio One").performTouchInput {
                longClick(center)
                // After a 1,000 ms hold, the pointer moves down twice the node's height, which
                // carries Radio One past the single row below it.
                down(center); advanceEventTime(1_000); moveBy(androidx.compose.ui.geometry.Offset(0f, height * 2f)); up()
            }
            compose.waitForIdle()
            // The store is one per process (it may hold an earlier test's context), so its saved form is read from it.
            val saved = RadioFavoritesStore.shared(ApplicationProvider.getApplicationContext()).toJson()
            assertEquals(listOf("Radio Two", "Radio One"), (0 until saved.length()).map { saved.getJSONObject(it).getString("name") })
        }
    }

    @Test
    fun unreachableDirectoryReportsTheLastError() {
        mirrors.forEach { System.setProperty("breakmonster.server.$it", "http://127.0.0.1:1") }
        // With all three mirrors on port 1 of the loopback address, the call cannot succeed;
        // runCatching keeps the exception so its type and message can be checked.
        val error = runCatching { runBlocking { RadioDirectory.stations("SI", 0) } }.exceptionOrNull()
        assertTrue(error is IllegalStateException && error.message!!.contains("refused", ignoreCase = true))
    }
}
