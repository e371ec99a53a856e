/*
 * Tests ProStreamResolver against a YoutubeStandInServer built over the temporary folder. One test
 * writes a song file, points HTTPS and StreamingService.baseUrl at that server, and resolves a
 * watch URL for the file's id. It then checks the resolved URL, that its bytes equal the file's,
 * the M4A format and the song name. It also checks that an id the server does not hold fails in a
 * way DeadYoutubeFailure treats as permanently unavailable.
 */
package com.talvavel.breakmonster

import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertArrayEquals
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
class ProStreamResolverTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun resolvesWatchUrlsAndRecognisesRemovedVideos() {
        // The 4,096 bytes count upward and wrap at the byte range, so any truncated or shuffled
        // download fails the byte-for-byte check.
        val song = File(folder.root, "Night Drive.m4a").apply { writeBytes(ByteArray(4_096) { it.toByte() }) }
        YoutubeStandInServer(folder.root).use { server ->
            HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext.socketFactory)
            StreamingService.baseUrl = server.baseUrl
            val id = server.idOf(song)
            val url = ProStreamResolver.resolveAudio("https://www.youtube.com/watch?v=$id")
            assertEquals("${server.baseUrl}/audio/$id", url)
            assertArrayEquals(song.readBytes(), URL(url).readBytes())
            assertEquals("M4A", ProStreamResolver.audioInfoForUrl(url)?.format)
            assertEquals("Night Drive", ProStreamResolver.resolveSongName(id))
            val gone = runCatching { ProStreamResolver.resolveAudio("https://www.youtube.com/watch?v=AAAAAAAAAAA") }.exceptionOrNull()
            assertTrue(gone != null && DeadYoutubeFailure.permanentlyUnavailable(gone))
        }
    }
}
