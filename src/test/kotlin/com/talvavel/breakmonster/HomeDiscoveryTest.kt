package com.talvavel.breakmonster

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.schabi.newpipe.extractor.StreamingService
import standin.HomeBackendStandInServer
import standin.YoutubeStandInServer

@RunWith(RobolectricTestRunner::class)
class HomeDiscoveryTest {
    @get:Rule val folder = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()

    @After fun clear() { System.clearProperty("breakmonster.server.https://playlist.backend.example") }

    @Test
    fun homeListShowsTheErrorThenRetryLoadsEveryPageFromTheBackend() {
        repeat(60) { File(folder.root, "Song %02d.m4a".format(it)).writeBytes(ByteArray(512) { b -> b.toByte() }) }
        val context = ApplicationProvider.getApplicationContext<Context>()
        val items = mutableStateOf(emptyList<TalvavelDiscovery.Track>())
        val more = mutableStateOf(false)
        val busy = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)
        System.setProperty("breakmonster.server.https://playlist.backend.example", "http://127.0.0.1:1")
        runBlocking { loadHomeItems(TalvavelDiscovery(context), items, more, error, busy) }
        assertTrue(error.value!!.startsWith("Try SEARCH SONG: ") && !busy.value)

        YoutubeStandInServer(folder.root).use { youtube ->
            HomeBackendStandInServer(folder.root, youtube::idOf).use { backend ->
                HttpsURLConnection.setDefaultSSLSocketFactory(youtube.sslContext.socketFactory)
                StreamingService.baseUrl = youtube.baseUrl
                System.setProperty("breakmonster.server.https://playlist.backend.example", backend.baseUrl)
                val discovery = TalvavelDiscovery(context)
                Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
                    val scope = rememberCoroutineScope()
                    LazyColumn {
                        item { with(HomeFooterItem(scope, discovery, items.value, more, busy, items, error)) { invoke() } }
                    }
                }
                compose.onNodeWithText("RETRY DISCOVERY").performClick()
                compose.waitUntil(10_000) { items.value.size == 60 && !busy.value }
                // The start answer holds the first 50 songs and /api/playlist/page the other 10.
                assertEquals("Song 00", items.value.first().title)
                assertEquals("Song 59", items.value.last().title)
                assertEquals(null, error.value)
                val song = File(folder.root, "Song 59.m4a")
                assertEquals("${youtube.baseUrl}/audio/${youtube.idOf(song)}", ProStreamResolver.resolveAudio(items.value.last().url))
            }
        }
    }
}
