/*
 * Tests WifiPcmHub serving published PCM blocks over HTTP: a WAV header followed by the data,
 * several clients at once, and ICY titles only for clients that ask. It also checks the L16 byte
 * swap, GenericUPnPAdapter starting and stopping a DLNA renderer that pulls the hub's stream, and
 * the PTS the AAC TS muxer stamps. Counters on the hub and on the renderer are polled with
 * waitFor, because streaming runs on other threads.
 */
package com.talvavel.breakmonster

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WifiOutputTest {
    private val loopback = InetAddress.getLoopbackAddress()
    /**
     * The bytes follow (it * 7) truncated to a byte, so the payload comparison also catches
     * reordering.
     */
    private val block = ByteArray(3_840) { (it * 7).toByte() }

    /**
     * Polls every 20 ms for up to 10 s and returns a final check, so callers wrap it in assertTrue
     * to fail on timeout.
     */
    private fun waitFor(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return condition()
    }

    @Test
    fun pcmHubServesWavThenL16FromTheBlocksPublished() {
        WifiPcmHub(loopback, loopback, 48_000, 250, false, "audio/wav", false).use { hub ->
            val connection = URL(hub.url()).openConnection() as HttpURLConnection
            assertEquals(200, connection.responseCode)
            assertEquals("audio/wav", connection.contentType)
            assertTrue(waitFor { hub.clientCount() == 1 })
            // Two more receivers that join while the first streams are served too.
            val url = URL(hub.url())
            // The raw sockets send a minimal GET to the same path and never read, which is enough
            // to be counted as clients.
            val others = List(2) { Socket(loopback, url.port).apply { getOutputStream().write("GET ${url.path} HTTP/1.1\r\n\r\n".toByteArray()) } }
            assertTrue(waitFor { hub.clientCount() == 3 })
            others.forEach { it.close() }
            hub.publish(block, block.size)
            // A canonical RIFF/WAVE header is 44 bytes, so the published block must follow it byte
            // for byte.
            val body = connection.inputStream.readNBytes(44 + block.size)
            assertEquals("RIFF", String(body, 0, 4))
            assertEquals(block.toList(), body.copyOfRange(44, body.size).toList())
            assertTrue(waitFor { hub.bytesSent.get() >= 44L + block.size })
            connection.disconnect()
        }
        // Each byte pair is swapped, and only the given length of 4 is taken: [1,2,3,4,5] with
        // length 4 gives [2,1,4,3], and the fifth byte is dropped.
        assertEquals(listOf<Byte>(2, 1, 4, 3), WifiPcmHub.encodeL16(byteArrayOf(1, 2, 3, 4, 5), 4).toList())
    }

    @Test
    fun pcmHubSendsIcyTitleOnlyToClientsThatAskAndCutsStrangers() {
        WifiPcmHub.np30Radio(loopback, loopback, 250, true).use { hub ->
            val connection = URL(hub.url()).openConnection() as HttpURLConnection
            connection.setRequestProperty("Icy-MetaData", "1")
            // icy-metaint appears in reply to the Icy-MetaData: 1 request header.
            assertEquals(WifiLiveRds.INTERVAL.toString(), connection.getHeaderField("icy-metaint"))
            assertTrue(waitFor { hub.clientCount() == 1 })
            hub.observeTitle("Artist – Song", 0L)
            repeat(3) { hub.publish(block, block.size) }
            // In the ICY format a metadata block follows every metaint audio bytes, so reading
            // INTERVAL + 64 bytes reaches the first title block.
            val body = connection.inputStream.readNBytes(WifiLiveRds.INTERVAL + 64)
            assertTrue(String(body, Charsets.UTF_8).contains("StreamTitle='Artist – Song';"))
            assertEquals(1L, hub.icyClients.get())
            assertTrue(waitFor { hub.sentTitle("Artist – Song") })
            assertFalse(hub.sentTitle("Other – Song"))
            hub.resetClients()
            // resetClients drops the connection from the hub's side, and the count falls to 0.
            assertTrue(waitFor { hub.clientCount() == 0 })
            connection.disconnect()
        }
    }

    @Test
    fun dlnaRendererPlaysTheHubStreamAndStopsOnCommand() {
        ReceiverStandIn("DLNA").use { renderer ->
            val actions = setOf("SetAVTransportURI", "Play", "Stop", "GetTransportInfo", "GetMediaInfo")
            val av = WifiUpnp.Service("urn:schemas-upnp-org:service:AVTransport:1",
                "http://127.0.0.1:${renderer.port}/control/AVTransport", actions)
            val device = WifiUpnp.Device("uuid:stand-in", "Renderer", renderer.location, av, null, "")
            val adapter = GenericUPnPAdapter(device)
            WifiPcmHub(loopback, loopback, 44_100, 250, true, "audio/wav", false).use { hub ->
                adapter.start(hub.url(), hub.mime(), "TERAPHON LIVE MASTER")
                assertTrue(waitFor { hub.clientCount() == 1 })
                // Each poll publishes another block, so the renderer keeps pulling until it has
                // counted 20 blocks.
                assertTrue(waitFor { hub.publish(block, block.size); renderer.bytesReceived.get() >= 20L * block.size })
                assertEquals(NetworkPlayback(true, hub.url()), adapter.status())
                adapter.stop()
                assertFalse(adapter.status().playing)
                // Publishing keeps writing to the socket, which lets the hub notice that the
                // renderer closed its stream.
                assertTrue(waitFor { hub.publish(block, block.size); hub.clientCount() == 0 })
            }
        }
    }

    @Test
    fun aacTsMuxerStampsAFrameAtItsMillisecondsOnThe90kHzClock() {
        val out = java.io.ByteArrayOutputStream()
        // Ten payload bytes at 48 kHz, stamped at 1,000 ms.
        WifiAacTsMuxer().frame(out, ByteArray(10), 48_000, 1_000)
        // One packet: the 31-byte PES sits at its end, its PTS in bytes 9 to 13.
        val pes = out.toByteArray().let { it.copyOfRange(it.size - 31, it.size) }.map { it.toLong() and 0xff }
        // Rebuilds the 33-bit PTS: 3 bits from byte 9, then 15 bits each from bytes 10 to 11 and
        // 12 to 13. The shr 1 drops each marker bit, and infix operators bind left to right.
        val pts = (pes[9] shr 1 and 7 shl 30) or (pes[10] shl 22) or (pes[11] shr 1 shl 15) or (pes[12] shl 7) or (pes[13] shr 1)
        // 1,000 ms × 90 ticks gives 90,000, on top of a 90,000-tick base, for 180,000 in all.
        assertEquals(90_000L + 1_000 * 90, pts)
    }
}
