/*
 * Drives BreakPlaybackService under Robolectric. It covers queue playback and skipping, a chart
 * list that grows while it plays, repeat-one, an HTTP radio stream, YouTube entries gated by PRO
 * access, the resume checkpoint, and how effects reach deck A's processors. Each test writes WAV
 * files, starts the service with the intent that BreakPlaybackService.start sends, and then polls
 * the static snapshot while stepping the main looper. The class-level Config swaps in
 * PacedAudioTrack, so positions grow with the clock that the looper steps.
 */
package com.talvavel.breakmonster

import android.app.Application
import android.media.AudioTrack
import android.net.Uri
import android.os.Looper
import androidx.media3.common.util.Clock
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.schabi.newpipe.extractor.StreamingService
import standin.YoutubeStandInServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class BreakPlaybackServiceTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private var controller: ServiceController<BreakPlaybackService>? = null

    @After
    fun tearDown() {
        // Destroying the service and clearing the static PRO flag keep either from carrying over
        // into the next test.
        controller?.destroy()
        BreakPlaybackService.setProAccess(false)
    }

    /** A mono 16-bit 8 kHz WAV; by default a 440 Hz sine. */
    private fun wav(file: File, seconds: Double, sample: (Int) -> Double = { sin(2 * PI * 440 * it / 8_000) }): File {
        // frames = 8000 × seconds; for example, 2.0 s gives 16,000 frames and 32,000 data bytes
        // after the 44-byte header.
        val frames = (8_000 * seconds).toInt()
        val data = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The header fields are, in order: RIFF size (36 + data bytes), a 16-byte fmt chunk, PCM
        // format 1, one channel, 8000 Hz, 16,000 bytes per second, 2-byte frames, 16 bits, and
        // then the data chunk length.
        data.put("RIFF".toByteArray()).putInt(36 + frames * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8_000).putInt(16_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(frames * 2)
        // Samples in the range -1..1 are scaled to ±12,000, which stays inside the 16-bit range.
        repeat(frames) { data.putShort((sample(it) * 12_000).toInt().toShort()) }
        return file.apply { writeBytes(data.array()) }
    }

    /**
     * Writes name.wav into the cache folder and wraps its file URI with the name as the title.
     */
    private fun entry(name: String, seconds: Double = 2.0) =
        wav(File(context.cacheDir, "$name.wav"), seconds).let { BreakPlaybackService.Entry(Uri.fromFile(it).toString(), name) }

    /**
     * Playback starts at the first entry; repeatOne is the only option these tests vary.
     */
    private fun request(vararg entries: BreakPlaybackService.Entry, repeatOne: Boolean = false) =
        BreakPlaybackService.StartRequest(entries.toList(), entries[0].uri, false, false, 1f, repeatOne = repeatOne)

    /**
     * The intent that start sends is taken from nextStartedService and delivered by hand. The
     * first call builds and creates the service with start id 1, and later calls send the new
     * intent to that same instance with start id 2.
     */
    private fun start(request: BreakPlaybackService.StartRequest) {
        BreakPlaybackService.start(context, request)
        val intent = shadowOf(context).nextStartedService
        controller = controller?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(BreakPlaybackService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Steps the main looper 20 ms per pass until condition holds, and on timeout fails with the
     * last snapshot so the state that was reached is visible.
     */
    private fun waitUntil(seconds: Long = 15, condition: (BreakPlaybackService.Snapshot) -> Boolean): BreakPlaybackService.Snapshot {
        val end = System.currentTimeMillis() + seconds * 1_000
        while (!condition(BreakPlaybackService.snapshot)) {
            check(System.currentTimeMillis() < end) { "Timed out at ${BreakPlaybackService.snapshot}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        return BreakPlaybackService.snapshot
    }

    /**
     * Reads a private field by reflection, used for internal state the service does not expose.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    @Test
    fun playsTheQueueSkipsAndEndsAtTheEndOfTheList() {
        val one = entry("one")
        val two = entry("two")
        start(request(one, two))
        // Right after start, the first song is still preparing.
        assertTrue(BreakPlaybackService.snapshot.preparing)
        // A pause while the song prepares holds it once it is ready; PLAY then starts it.
        BreakPlaybackService.pause()
        // A pause sent before deck A is ready must leave it not playing once it becomes ready.
        assertFalse(waitUntil { it.deckAReady }.playing)
        BreakPlaybackService.resume()
        val playing = waitUntil { it.playing }
        assertEquals(one.uri, playing.trackUri)
        assertFalse(playing.preparing)
        // While the first song plays, deck B preloads the next entry as standby.
        assertEquals(two.uri, waitUntil { it.deckBReady }.standbyTrackUri)
        BreakPlaybackService.next()
        // On the last entry there is nothing left to skip to.
        assertFalse(waitUntil { it.playing && it.trackUri == two.uri }.canSkipNext)
        // When the last song ends, the session closes and no resume checkpoint is left behind.
        waitUntil { !it.sessionActive }
        assertNull(TeraPlaybackResumeStore(context).load())
    }

    @Test
    fun songsResolvedWhileAChartPlaysJoinItsList() {
        val one = entry("chart one")
        val two = entry("chart two")
        // playlistContext names the list this session plays; refreshes sent under that key are the
        // ones expected to change the queue.
        start(BreakPlaybackService.StartRequest(listOf(one), one.uri, false, false, 1f, playlistContext = "TALVAVEL:BILLBOARD:2000"))
        waitUntil { it.playing }
        // Another list's songs are ignored; the chart's own list grows and its next song is preloaded.
        BreakPlaybackService.refreshList("user:other", listOf(one, two))
        assertFalse(BreakPlaybackService.snapshot.canSkipNext)
        BreakPlaybackService.refreshList("TALVAVEL:BILLBOARD:2000", listOf(one, two))
        assertEquals(two.uri, waitUntil { it.deckBReady }.standbyTrackUri)
        BreakPlaybackService.next()
        waitUntil { it.playing && it.trackUri == two.uri }
        // With RANDOM on, the songs still to come after a refresh follow in shuffled order.
        BreakPlaybackService.setPlayModes(true, false, false, false)
        BreakPlaybackService.refreshList("TALVAVEL:BILLBOARD:2000", listOf(one, two) + (3..20).map { entry("chart $it", 0.2) })
        // order holds queue indexes: the two songs already reached stay first as 0 and 1, and the
        // 18 new entries 2..19 are expected out of sequence.
        val order = controller!!.get().field("order") as List<*>
        assertEquals(listOf(0, 1), order.take(2))
        assertNotEquals((2..19).toList(), order.drop(2))
    }

    @Test
    fun repeatOneReplaysTheTrack() {
        // The loop lasts 1 s, so once it has passed 600 ms, a position back in 1..400 ms can only
        // come from the track restarting.
        val one = entry("loop", 1.0)
        start(request(one, entry("other"), repeatOne = true))
        waitUntil { it.playing && it.position > 600 }
        val again = waitUntil { it.position in 1..400 }
        assertTrue(again.sessionActive && again.repeatOne && again.playing)
        assertEquals(one.uri, again.trackUri)
    }

    @Test
    fun playsARadioStream() {
        val body = wav(folder.newFile("radio.wav"), 2.0).readBytes()
        // Port 0 on loopback lets the OS pick a free port, which is read back through
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Serves the whole WAV once, with its exact length and an audio/wav content type.
            createContext("/live") { it.responseHeaders.add("Content-Type", "audio/wav"); it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.use { out -> out.write(body) } }
            start()
        }
        try {
            val radio = BreakPlaybackService.Entry("http://127.0.0.1:${server.address.port}/live", "Loopback FM")
            start(request(radio))
            // Reaching 300 ms shows the stream is actually producing audio, not just opening.
            assertEquals(radio.uri, waitUntil { it.playing && it.position > 300 }.trackUri)
        } finally {
            // The server is stopped in finally, so a failed wait does not leave the port bound.
            server.stop(0)
        }
    }

    @Test
    fun youtubeEntriesNeedProResolveThroughTheStandInsAndDeadOnesAreSkipped() {
        val song = wav(folder.newFile("Night Song.wav"), 2.0)
        YoutubeStandInServer(folder.root).use { server ->
            HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext.socketFactory)
            StreamingService.baseUrl = server.baseUrl
            // The video id is the one the server assigns to Night Song.wav.
            val video = BreakPlaybackService.Entry("https://www.youtube.com/watch?v=${server.idOf(song)}", "Night Song")
            val dead = BreakPlaybackService.Entry("https://www.youtube.com/watch?v=AAAAAAAAAAA", "Gone")
            val one = entry("one")
            // Without PRO the video is refused and the local track plays.
            start(request(video, one))
            assertEquals(one.uri, waitUntil { it.playing }.trackUri)
            // With PRO switched on, the same request starts the video instead.
            BreakPlaybackService.setProAccess(true)
            start(request(video, one))
            assertEquals(video.uri, waitUntil { it.playing }.trackUri)
            // Deck B resolves the following entries: the dead one is dropped, the video after it is loaded.
            val lead = entry("lead", 5.0)
            // lead lasts 5 s, which gives deck B time to move past "Gone" and load the video
            // before lead ends.
            start(request(lead, dead, video))
            assertEquals(video.uri, waitUntil { it.playing && it.deckBReady }.standbyTrackUri)
            BreakPlaybackService.next()
            waitUntil { it.playing && it.trackUri == video.uri }
        }
    }

    @Test
    fun theResumeCheckpointRestoresTrackAndPosition() {
        val one = entry("first", 4.0)
        start(request(one, entry("second")))
        // Playback passes 1.2 s before the service is destroyed, and the checkpoint is read only
        // after that.
        waitUntil { it.playing && it.position > 1_200 }
        controller!!.destroy()
        controller = null
        val checkpoint = runBlocking { loadResumeCheckpoint(TeraPlaybackResumeStore(context)) }!!
        assertEquals(one.uri, checkpoint.current.uri)
        assertTrue(checkpoint.positionMs > 1_200)
        // controller was cleared, so start builds a fresh service from the rebuilt request.
        start(checkpoint.request())
        val resumed = waitUntil { it.playing }
        assertEquals(one.uri, resumed.trackUri)
        // Playback resumes no more than 100 ms before the saved position.
        assertTrue(resumed.position >= checkpoint.positionMs - 100)
    }

    @Test
    fun effectsReachTheDeckProcessors() {
        // 120 bpm: a 20 ms click every half second.
        val beat = wav(File(context.cacheDir, "beat.wav"), 14.0) { if (it % 4_000 < 160) sin(2 * PI * 1_000 * it / 8_000) else 0.0 }
        start(request(BreakPlaybackService.Entry(Uri.fromFile(beat).toString(), "beat")))
        // Scratch is refused before anything is playing.
        assertFalse(BreakPlaybackService.setScratchVelocity(1f))
        waitUntil { it.playing && it.position > 800 }
        // deckA and its processors are read directly, so the test sees what the service's static
        // calls changed.
        val deck = controller!!.get().deckA
        val roll = deck.field("rollProcessor")!!
        val liveFx = deck.field("liveFxProcessor")!!
        assertTrue(BreakPlaybackService.setScratchVelocity(1.5f))
        assertEquals(1.5f, (roll.field("scratchVelocity") as AtomicReference<*>).get())
        // Engaging happens while audio flows, so it is polled rather than asserted at once.
        waitUntil { roll.field("scratchEngaged") == true }
        BreakPlaybackService.setScratchVelocity(null)
        // The LPF is set on the deck itself; releaseLiveFx is then expected to put the processor
        // back to OFF.
        deck.setLiveFx(LiveFxAudioProcessor.LPF, 0.3f, 1, 0)
        waitUntil { liveFx.field("currentType") == LiveFxAudioProcessor.LPF }
        BreakPlaybackService.releaseLiveFx()
        waitUntil { liveFx.field("currentType") == LiveFxAudioProcessor.OFF }
        // setRollPreset(-1, 1.0) is expected to fail before a tempo is known and to succeed once
        // currentRollBpm reports 120.
        assertFalse(BreakPlaybackService.setRollPreset(-1, 1.0))
        waitUntil { BreakPlaybackService.currentRollBpm() == 120 }
        assertTrue(BreakPlaybackService.setRollPreset(-1, 1.0))
        // 16,000 frames at the file's 8 kHz rate is 2 s, which is four beats at 120 bpm.
        waitUntil { roll.field("loopFrames") == 16_000 }
    }

}

/**
 * ShadowAudioTrack takes any amount at once and counts it as played, so a deck would run through a whole file as fast as it
 * decodes. This one plays as a device does: what was written, at its sample rate on the Robolectric clock, taking no more
 * than its buffer holds.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    /**
     * The AudioTrack this shadow belongs to, read for its sample rate, play state, frame size and
     * buffer size.
     */
    @RealObject
    private lateinit var track: AudioTrack
    /**
     * received counts frames accepted since the last flush; played is kept as a fraction so that
     * short intervals add up; lastMs stays -1 until playback first starts.
     */
    private var received = 0L
    private var played = 0.0
    private var lastMs = -1L

    /**
     * Unless the track is paused, adds elapsed ms × sampleRate / 1000 to played, never past
     * received. For example, at 8000 Hz, 50 ms adds 400 frames, but if only 300 were written,
     * played stops at 300. Once tracking has begun, every call refreshes lastMs, so time spent
     * paused is dropped rather than credited later.
     */
    private fun playedFrames(): Long {
        val now = Clock.DEFAULT.nanoTime() / 1_000_000
        if (lastMs >= 0 && track.playState != AudioTrack.PLAYSTATE_PAUSED) {
            played = minOf(received.toDouble(), played + (now - lastMs) * track.sampleRate / 1_000.0)
        }
        if (lastMs >= 0 || track.playState == AudioTrack.PLAYSTATE_PLAYING) lastMs = now
        return played.toLong()
    }

    @Implementation
    override fun play() {
        super.play()
        // Called right after play so that the clock starts from this moment and earlier time is
        // not counted.
        playedFrames()
    }

    @Implementation
    override fun flush() {
        // A flush discards written data, so both counters start again from zero.
        super.flush()
        received = 0
        played = 0.0
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = playedFrames().toInt()

    @Implementation
    override fun native_write_native_bytes(audioData: ByteBuffer, positionInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean): Int {
        // room is the free buffer space in bytes, (bufferSizeInFrames − received + played) frames,
        // capped at the request rounded down to whole frames. For example, a 4096-frame buffer
        // with 4000 received and 1000 played leaves 1096 frames, 2192 bytes at 2 bytes per frame,
        // so a 1000-byte request gets 1000.
        val frame = track.format.frameSizeInBytes
        val room = ((track.bufferSizeInFrames - received + playedFrames()) * frame).toInt().coerceIn(0, sizeInBytes / frame * frame)
        // A full buffer reports 0 bytes written without calling the base class.
        if (room == 0) return 0
        // Only the bytes the base class actually took are added to received, converted to frames.
        return super.native_write_native_bytes(audioData, positionInBytes, room, format, isBlocking).also { if (it > 0) received += it / frame }
    }
}
