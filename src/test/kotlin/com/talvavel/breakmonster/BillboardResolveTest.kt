/*
 * Checks that a chart track is resolved to a video through the YouTube search served by
 * YoutubeStandInServer from a temporary folder, and that the result is stored twice. The folder
 * holds the matching song and a second, unrelated file. The test expects the same track in the
 * in-memory map under "year:key", and the same video id from BillboardHiddenCatalog's cache for
 * that year.
 */
package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import androidx.test.core.app.ApplicationProvider
import java.io.File
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.schabi.newpipe.extractor.StreamingService
import standin.YoutubeStandInServer

@RunWith(RobolectricTestRunner::class)
class BillboardResolveTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun chartTrackResolvesThroughYoutubeSearchAndIsCached() {
        val song = File(folder.root, "Roxette Listen To Your Heart.m4a").apply { writeBytes(ByteArray(1024) { it.toByte() }) }
        File(folder.root, "Other Song.m4a").writeBytes(ByteArray(64))
        val context = ApplicationProvider.getApplicationContext<Context>()
        YoutubeStandInServer(folder.root).use { youtube ->
            HttpsURLConnection.setDefaultSSLSocketFactory(youtube.sslContext.socketFactory)
            StreamingService.baseUrl = youtube.baseUrl
            val track = BillboardHiddenCatalog.ChartTrack(1, "Roxette", "Listen To Your Heart")
            val resolved = mutableStateMapOf<String, TalvavelDiscovery.Track>()
            val found = runBlocking { resolveBillboardReference(resolved, context, track, 1990) }
            assertEquals(youtube.idOf(song), found?.id)
            assertEquals(found, resolved["1990:${track.key}"])
            assertEquals(found?.id, BillboardHiddenCatalog.cachedVideoId(context, 1990, track))
        }
    }
}
