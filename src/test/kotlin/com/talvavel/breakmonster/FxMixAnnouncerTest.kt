/*
 * Drives the FX, mix and announcer Compose screens inside a bare ComponentActivity against a
 * running BreakPlaybackService, and checks TeraVoiceLanguage. Decks play 40-second WAVs of a 220
 * Hz tone with a click every half second. Tests click or drag UI nodes, then read the resulting
 * settings out of deck A's processors by reflection or poll the service snapshot while stepping
 * the main looper. ShadowShortWriteAudioTrack makes playback take wall-clock time and counts
 * short-array writes in a shared static, which the announcer test reads to tell that the voice was
 * played.
 */
package com.talvavel.breakmonster

import android.content.ComponentName
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioTrack
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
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
import org.robolectric.shadows.ShadowTextToSpeech

/** AudioTrack plays in real time: the head follows the wall clock up to what was written (short writes counted here). */
@Implements(AudioTrack::class)
class ShadowShortWriteAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    /**
     * Frames passed through native_write_short. They are added to the base head position, because
     * those writes never reach the base class.
     */
    private var shortFrames = 0
    /**
     * System.nanoTime of the first play, 0 until then; later plays keep it, so elapsed time counts
     * from the first start.
     */
    private var startedAt = 0L

    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        shortFrames += size / 2
        played += size / 2
        return size
    }

    @Implementation
    override fun play() {
        super.play()
        if (startedAt == 0L) startedAt = System.nanoTime()
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        // Elapsed frames = nanoseconds since the first play × sampleRate / 10^9; for example, 0.5
        // s at 44,100 Hz gives 22,050.
        val elapsed = if (startedAt == 0L) 0L else (System.nanoTime() - startedAt) * track.sampleRate / 1_000_000_000L
        // The head is the smaller of the frames written (base count plus short writes) and the
        // frames the wall clock allows, so it runs ahead of neither the data nor real time.
        return minOf((super.getPlaybackHeadPosition() + shortFrames).toLong(), elapsed).toInt()
    }

    companion object {
        @Volatile var played = 0
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowShortWriteAudioTrack::class])
class FxMixAnnouncerTest {
    /**
     * An empty rule: each test sets content on the scenario's activity instead of through the
     * rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private var service: ServiceController<BreakPlaybackService>? = null
    private lateinit var scenario: ActivityScenario<ComponentActivity>

    @Before
    fun launch() {
        // Registers ComponentActivity with the shadow package manager so ActivityScenario can
        // resolve and launch it.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        scenario = ActivityScenario.launch(ComponentActivity::class.java)
    }

    @After
    fun stop() {
        scenario.close()
        service?.destroy()
    }

    /**
     * Steps the main looper 20 ms per pass until condition holds, and fails with what after 30 s.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /** 16-bit PCM WAV of a tone with a click every half second (120 BPM). */
    private fun wav(file: File, seconds: Int, rate: Int = 44_100, channels: Int = 2): File {
        // The data size is frames × channels × 2 bytes; 40 s of 44.1 kHz stereo is 1,764,000
        // frames, or 7,056,000 bytes.
        val frames = seconds * rate
        val data = java.nio.ByteBuffer.allocate(44 + frames * channels * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        data.put("RIFF".toByteArray()).putInt(36 + frames * channels * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2).putShort((channels * 2).toShort())
            .putShort(16).put("data".toByteArray()).putInt(frames * channels * 2)
        for (i in 0 until frames) {
            // A click lasts rate/50 frames (20 ms) at the start of each rate/2 stretch, which is
            // 882 of every 22,050 frames at 44.1 kHz.
            val click = if (i % (rate / 2) < rate / 50) 0.8 else 0.0
            // 0.3 of a 220 Hz tone plus, during a click, 0.8 of a 60 Hz tone, scaled by 32,000;
            // the same sample is written to every channel.
            val v = ((0.3 * sin(2 * PI * 220 * i / rate) + click * sin(2 * PI * 60 * i / rate)) * 32000).toInt().toShort()
            repeat(channels) { data.putShort(v) }
        }
        file.writeBytes(data.array())
        return file
    }

    /**
     * Each name becomes a 40-second WAV in the cache. The service is created before the start
     * request is sent, and the call returns only once deck A has live-FX PCM output and the
     * snapshot reports playing, so later FX changes act on sound that is flowing.
     */
    private fun startDeck(repeatOne: Boolean, vararg names: String): BreakPlaybackService {
        val entries = names.map { BreakPlaybackService.Entry(Uri.fromFile(wav(File(context.cacheDir, "$it.wav"), 40)).toString(), it) }
        val controller = Robolectric.buildService(BreakPlaybackService::class.java).create().also { service = it }
        BreakPlaybackService.start(context, BreakPlaybackService.StartRequest(entries, null, false, false, 1f, repeatOne = repeatOne))
        controller.startCommand(0, 1)
        val running = controller.get()
        waitFor("deck A plays PCM") { running.deckA.hasLiveFxPcmOutput() && BreakPlaybackService.snapshot.playing }
        return running
    }

    /** The settings a processor of deck A holds, as its data class prints them. */
    private fun deckFx(running: BreakPlaybackService, processor: String): String {
        // The processor is read from deckA by field name. The live-FX processor keeps its settings
        // in control and the others in settings, and an AtomicReference is unwrapped before
        // printing.
        val audio = ExoDeckPlayer::class.java.getDeclaredField(processor).apply { isAccessible = true }.get(running.deckA)
        val held = audio.javaClass.getDeclaredField(if (processor == "liveFxProcessor") "control" else "settings")
            .apply { isAccessible = true }.get(audio)
        return (if (held is AtomicReference<*>) held.get() else held).toString()
    }

    @Test
    fun fxPanelRoutesEffectsRollDivisionAndPitchToTheDeck() {
        val running = startDeck(true, "beat")
        val popup = mutableStateOf<String?>("FX")
        val ttsOpen = mutableStateOf(false)
        val selectedFx = mutableIntStateOf(-1)
        val pitch = mutableIntStateOf(0)
        val status = mutableStateOf("")
        scenario.onActivity {
            it.setContent {
                // The popup value "FX" shows the panel, and the state holders are passed in so the
                // test can read what clicks change.
                TeraFxPanel(popup, ttsOpen, selectedFx, mutableStateOf(null), pitch, status, mutableStateOf(true), mutableIntStateOf(6)) {}
            }
        }
        // Tapping LPF selects effect 0, and deck A's live-FX settings then show type=0.
        compose.onNodeWithContentDescription("LPF").performClick()
        compose.waitForIdle()
        assertEquals(0, selectedFx.intValue)
        assertTrue(deckFx(running, "liveFxProcessor"), deckFx(running, "liveFxProcessor").startsWith("Settings(type=0,"))
        // ¼ re-routes the chosen effect with roll division 1; tapping the effect again releases it.
        compose.onNodeWithText("¼").performClick()
        compose.waitForIdle()
        assertTrue(deckFx(running, "liveFxProcessor").contains("division=1"))
        compose.onNodeWithContentDescription("LPF").performClick()
        compose.waitForIdle()
        assertTrue(deckFx(running, "liveFxProcessor").startsWith("Settings(type=-1,"))
        // A monster effect goes to the special processor.
        compose.onNodeWithContentDescription("T-REX").performClick()
        compose.waitForIdle()
        assertTrue(deckFx(running, "specialFxProcessor").startsWith("Settings(type=13,"))
        // Pitch follows the drag and returns to 0 on release.
        val knob = compose.onNodeWithContentDescription("PITCH: hold and drag; release returns to center")
        // Dragging from the centre up to 20% and then 25% of the height must raise pitch above 0
        // and send the same value to the special processor.
        knob.performTouchInput { down(center); moveTo(topCenter.copy(y = height * 0.2f)); moveTo(topCenter.copy(y = height * 0.25f)) }
        compose.waitForIdle()
        assertTrue(pitch.intValue > 0)
        assertTrue(deckFx(running, "specialFxProcessor").contains("pitch=${pitch.intValue})"))
        knob.performTouchInput { up() }
        compose.waitForIdle()
        assertEquals(0, pitch.intValue)
        assertTrue(deckFx(running, "specialFxProcessor").endsWith("pitch=0)"))
        // ANNOUNCER opens the text-to-speech screen by setting ttsOpen.
        compose.onNodeWithText("ANNOUNCER").performClick()
        assertTrue(ttsOpen.value)
    }

    @Test
    fun crossfaderStartsDeckBIntoTheMix() {
        // Two songs, so deck B has a next song to preload.
        val running = startDeck(false, "one", "two")
        // The crossfader is only moved once deck B is loaded and ready to mix.
        waitFor("standby ready to mix") { BreakPlaybackService.snapshot.standbyMixReady && BreakPlaybackService.snapshot.deckBReady }
        // The crossfader starts at -1, and a rightward swipe from 10% of the width must move it
        // up.
        val crossfader = mutableFloatStateOf(-1f)
        scenario.onActivity {
            it.setContent {
                TeraMixPanel(crossfader, mutableStateOf(false), mutableIntStateOf(6), mutableStateOf(false), mutableStateOf(false)) {}
            }
        }
        compose.onNodeWithContentDescription("A to B manual crossfader").performTouchInput { swipeRight(left + width / 10f, centerX) }
        compose.waitForIdle()
        assertTrue(crossfader.floatValue > -1f)
        // Moving it starts deck B playing, and the service reports a crossfade.
        waitFor("deck B plays into the mix") { running.standbyPlayer.isPlaying && BreakPlaybackService.snapshot.crossfading }
    }

    @Test
    fun announcerSpeaksTypedTextOverDuckedMusicWithAtMostThreeVoiceEffects() {
        // Marks English as available in the shadow speech engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        scenario.onActivity { it.setContent { TeraAnnouncerScreen {} } }
        compose.waitForIdle()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Initialisation success is delivered by hand to the listener the screen registered.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Four effects are tapped, yet the counter must read 3/3 and exactly three toggles must
        // report ON, so the fourth is refused.
        listOf("t-rex", "alien", "ghost").forEach { compose.onNodeWithTag("tts-toggle-$it").performClick() }
        compose.onNodeWithTag("tts-toggle-delay").performScrollTo().performClick()
        compose.onNodeWithText("FX  3/3").assertExists()
        val on = listOf("t-rex", "alien", "ghost", "delay").count { tag ->
            compose.onNodeWithTag("tts-toggle-$tag").fetchSemanticsNode().config[SemanticsProperties.ContentDescription].any { it.endsWith(" ON") }
        }
        assertEquals(3, on)
        compose.onNodeWithTag("tts-text").performTextInput("The next song is coming right up after this short break")
        compose.onNodeWithTag("tts-enter").performClick()
        // Pressing enter is expected to synthesize the speech to a file rather than speak it
        // directly.
        waitFor("speech synthesized to a file") { tts.lastSynthesizeToFile != null }
        val file = tts.lastSynthesizeToFile
        // The speech engine writes its voice as a WAV and reports the utterance done.
        wav(file, 1, 22_050, 1)
        // onDone receives the file's base name as the utterance id.
        tts.utteranceProgressListener.onDone(file.nameWithoutExtension)
        // announcementDuck is a static field of the service: above 0.6 means the music is ducked,
        // and 0 means it is back to normal.
        val duck = BreakPlaybackService::class.java.getDeclaredField("announcementDuck").apply { isAccessible = true }
        waitFor("music ducked") { duck.getFloat(null) > 0.6f }
        // After playback, the voice file is deleted and the duck returns to 0.
        waitFor("announcement played and music back") { !file.exists() && duck.getFloat(null) == 0f }
        // The shared counter must reach at least 22,050 frames, one second at the voice file's
        // rate.
        assertTrue(ShadowShortWriteAudioTrack.played >= 22_050)
    }

    @Test
    fun announcerReverbToggleSwitchesOnAboveItsSlider() {
        scenario.onActivity { it.setContent { TeraAnnouncerScreen {} } }
        // After a tap, the reverb toggle's content description switches to REVERB ON.
        compose.onNodeWithTag("tts-toggle-reverb").performScrollTo().performClick()
        compose.onNodeWithContentDescription("REVERB ON").assertExists()
    }

    @Test
    fun announcerMicAsksForTheMicrophoneAndSaysWhenRefused() {
        scenario.onActivity { it.setContent { TeraAnnouncerScreen {} } }
        // The mic tap must request RECORD_AUDIO alone, and a denial fed back to the activity must
        // show the unavailable message.
        compose.onNodeWithTag("tts-mic").performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        compose.onNodeWithText("MICROPHONE UNAVAILABLE: PERMISSION DENIED").assertExists()
    }

    @Test
    fun languageStandInTellsGermanFromEnglish() {
        val language = TeraVoiceLanguage()
        val found = mutableListOf<String>()
        // Answers arrive through a callback, so the test waits for both and expects them in call
        // order: German, then English.
        language.identify("Der schnelle braune Fuchs springt über den faulen Hund und läuft nach Hause") { locale, _ -> found += locale!!.language }
        language.identify("The quick brown fox jumps over the lazy dog and runs back home") { locale, _ -> found += locale!!.language }
        waitFor("both identified") { found.size == 2 }
        assertEquals(listOf("de", "en"), found)
        // close releases the identifier once both answers are in.
        language.close()
    }
}
