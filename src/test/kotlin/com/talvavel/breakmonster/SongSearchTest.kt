package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.File
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.schabi.newpipe.extractor.StreamingService
import standin.YoutubeStandInServer

@RunWith(RobolectricTestRunner::class)
class SongSearchTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun searchFillsTheResultsAndAFailureShowsItsError() {
        listOf("Night Drive", "Morning Run").forEach { File(folder.root, "$it.m4a").writeBytes(ByteArray(512) { b -> b.toByte() }) }
        val busy = mutableStateOf(false)
        val error = mutableStateOf("")
        val results = mutableStateOf(emptyList<TalvavelDiscovery.Track>())
        val revision = mutableIntStateOf(0)
        val discovery = TalvavelDiscovery(ApplicationProvider.getApplicationContext<Context>())
        YoutubeStandInServer(folder.root).use { server ->
            HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext.socketFactory)
            StreamingService.baseUrl = server.baseUrl
            runBlocking { SongSearchAction(this, busy, error, discovery, results, revision)("night drive") }
            assertEquals(listOf("Night Drive"), results.value.map { it.title })
            assertEquals(1, revision.intValue)
            assertTrue(!busy.value && error.value.isEmpty())
        }
        // With the service gone the old results stay and the error shows.
        runBlocking { SongSearchAction(this, busy, error, discovery, results, revision)("morning") }
        assertEquals(listOf("Night Drive"), results.value.map { it.title })
        assertTrue(!busy.value && error.value.isNotEmpty() && revision.intValue == 1)
    }
}
