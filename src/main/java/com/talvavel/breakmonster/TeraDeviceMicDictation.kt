/*
 * Runs one speech-recognition session at a time through the platform SpeechRecognizer and reports
 * previews, final text, status messages and listening state through four callback properties.
 * start checks the API level, the speech service and the built-in microphone, then startAttempt
 * builds the recognizer intent. When the input policy asks for explicit capture, prepareBuiltinPcm
 * opens an AudioRecord pinned to the built-in mic plus a pipe. A daemon thread in feedBuiltinMic
 * then copies PCM into the pipe's write end while the service reads the other end. Each session is
 * tagged with the generation counter, and finish bumps it and tears everything down, so late
 * listener callbacks, posted runnables and the feed loop from an older session do nothing.
 * Language options step down from switching to detection to basic when the service reports
 * language errors.
 */
package com.talvavel.breakmonster

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Dictation through the device speech service, optionally fed from the phone's built-in
 * microphone. When an explicit route is needed, this captures the built-in microphone itself
 * and hands that PCM to the speech service via the [RecognizerIntent.EXTRA_AUDIO_SOURCE] pipe.
 * Requires Android 14.
 */
class TeraDeviceMicDictation(private val context: Context) {

    /** Finalised utterances and post-natural-pause previews. */
    var onText: (String) -> Unit = {}
    /**
     * Receives the newest non-empty partial hypothesis, but only when it differs from the previous
     * one.
     */
    var onPreview: (String) -> Unit = {}
    /**
     * Receives user-facing messages for progress, errors and language fallback retries.
     */
    var onStatus: (String) -> Unit = {}
    /**
     * Gets true when an attempt starts; finish reports false only for a session that was actually
     * active.
     */
    var onListening: (Boolean) -> Unit = {}

    private companion object {
        const val SAMPLE_RATE = 16_000
        // Silence after audible PCM that ends the built-in capture.
        const val END_SILENCE_MS = 1_650L
        /**
         * Watchdog set in startAttempt: after this long the session is cancelled and the last
         * preview, if any, is delivered as text.
         */
        const val MAX_LISTEN_MS = 20_000L
        /**
         * Hard cap, measured from capture start, on how long the feed thread writes PCM even while
         * speech continues.
         */
        const val MAX_PCM_MS = 13_500L

        /**
         * The modes are ordered. Modes up to DETECT_ONLY request language detection, only
         * AUTO_SWITCH requests switching, and onError retries with the next mode until BASIC.
         */
        const val AUTO_SWITCH = 0
        const val DETECT_ONLY = 1
        const val BASIC = 2
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val mainHandler = Handler(Looper.getMainLooper())
    private val active = AtomicBoolean(false)
    /**
     * Incremented when an attempt starts and on every finish; volatile because the feed thread
     * compares it from its own thread.
     */
    @Volatile private var generation = 0L
    /**
     * Cleared by finish, so result callbacks that arrive after teardown are ignored.
     */
    private var acceptingResults = false
    /**
     * Newest partial hypothesis; it is the fallback text for an empty final result, for timeout or
     * no-match errors, after end of speech and when the watchdog fires.
     */
    private var lastPreview = ""

    private var recognizer: SpeechRecognizer? = null
    private var recording: AudioRecord? = null
    private var pipeInput: ParcelFileDescriptor? = null
    private var pipeOutput: ParcelFileDescriptor? = null
    private var feedThread: Thread? = null
    private var usingInjectedPcm = false
    /**
     * Set by the feed thread on audible input; a natural-pause stop is only allowed after it
     * becomes true.
     */
    @Volatile private var pcmAudioSeen = false

    fun isListening() = active.get()

    fun start() {
        // Calling start while a session is active stops it instead, so start works as a toggle.
        if (isListening()) { finish(sendCancel = true); return }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            onStatus("Automatski MIC zahtijeva Android 14 ili noviji")
            return
        }
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            onStatus("Govorni servis nije instaliran ili nije dostupan")
            return
        }
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
        val builtin = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
        if (builtin == null) {
            onStatus("Ugrađeni mikrofon nije dostupan")
            return
        }
        // The policy's answer decides whether this class captures the built-in mic itself and
        // injects the PCM. The builtin device is passed on regardless, because language retries
        // reuse it.
        val needsExplicitRoute = TeraMicInputPolicy.needsExplicitBuiltInCapture(
            availableInputTypes = devices.map { it.type },
            builtInMicType = AudioDeviceInfo.TYPE_BUILTIN_MIC,
            telephonyType = 18,
        )
        startAttempt(builtin, AUTO_SWITCH, needsExplicitRoute)
    }

    private fun startAttempt(builtin: AudioDeviceInfo, languageMode: Int, injectBuiltinPcm: Boolean) {
        // Language retries re-enter here directly, so the guard is repeated for them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        try {
            // Ask for intermediate hypotheses so the newest one can be previewed immediately.
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1_100L)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1_000L)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1_000L)
            if (languageMode <= DETECT_ONLY) {
                intent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, true)
            }
            if (languageMode == AUTO_SWITCH) {
                intent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_SWITCH, "balanced")
            }

            // Per-attempt state is reset before the new recognizer exists.
            usingInjectedPcm = injectBuiltinPcm
            pcmAudioSeen = false
            lastPreview = ""
            if (injectBuiltinPcm) {
                // This must run before the extras are added, because pipeInput stays null until
                // then. Any failure throws into the catch below.
                prepareBuiltinPcm(builtin)
                intent
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipeInput)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, SAMPLE_RATE)
            }

            recognizer = SpeechRecognizer.createSpeechRecognizer(context)
            // Each callback closure captures this value. The pre-increment makes it differ from
            // every earlier session, including one that finish just invalidated.
            val session = ++generation
            acceptingResults = true
            recognizer!!.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {
                    if (session == generation) onStatus("Slušam mikrofon uređaja…")
                }

                override fun onBeginningOfSpeech() {
                    if (session == generation) onStatus("Prepoznajem govor…")
                }

                override fun onEndOfSpeech() {
                    if (session != generation || !acceptingResults) return
                    // Waits 850 ms for onResults. If none arrives and a preview exists, the
                    // session is cancelled and the preview is delivered. If onResults comes first,
                    // its finish bumps generation and this runnable exits.
                    mainHandler.postDelayed({
                        if (session != generation || !acceptingResults) return@postDelayed
                        val utterance = lastPreview
                        if (utterance.isNotBlank()) {
                            // Finishing before onText lets a handler that calls start begin a
                            // fresh session instead of toggling one off.
                            finish(sendCancel = true)
                            onText(utterance)
                        }
                    }, 850L)
                }

                override fun onPartialResults(partialResults: Bundle?) {
                    if (session != generation || !acceptingResults) return
                    val words = wordsFrom(partialResults)
                    // Empty partials never clear an earlier preview.
                    if (words.isNotEmpty() && words != lastPreview) {
                        lastPreview = words
                        onPreview(words)
                    }
                }

                override fun onResults(results: Bundle?) {
                    if (session != generation || !acceptingResults) return
                    // Prefer a newly finalised result, but if the service emits an empty final
                    // after a good partial, keep the last preview already seen.
                    val words = wordsFrom(results).ifEmpty { lastPreview }
                    // No cancel here, since the service has already ended recognition.
                    finish(false)
                    if (words.isNotEmpty()) {
                        onText(words)
                    } else {
                        onStatus(
                            if (injectBuiltinPcm) "Servis nije vratio tekst iz mikrofona uređaja; provjeri govorni servis"
                            else "Nijesam prepoznao riječi — pokušaj ponovo"
                        )
                    }
                }

                override fun onError(error: Int) {
                    if (session != generation || !acceptingResults) return
                    val usablePartial = lastPreview
                    // A timeout or no-match that follows a non-empty preview counts as success.
                    // Every other error discards the preview.
                    if (usablePartial.isNotEmpty() && (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT || error == SpeechRecognizer.ERROR_NO_MATCH)) {
                        finish(false)
                        onText(usablePartial)
                        return
                    }
                    val fallback = error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ||
                        error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                    finish(false)
                    // Example: LANGUAGE_UNAVAILABLE in AUTO_SWITCH reports a status and retries in
                    // DETECT_ONLY. The same error in BASIC falls through to the error message
                    // below.
                    if (fallback && languageMode < BASIC) {
                        // This is the generation after finish, so the retry runs only if no start
                        // or stop has happened since.
                        val retryGeneration = generation
                        onStatus(
                            if (languageMode == AUTO_SWITCH) "Automatsko mijenjanje jezika nije dostupno; pokušavam detekciju"
                            else "Detekcija jezika nije dostupna; pokušavam osnovni govor"
                        )
                        // Posted, so the new attempt starts after this listener callback has
                        // returned.
                        mainHandler.post {
                            if (generation == retryGeneration && !active.get()) {
                                startAttempt(builtin, languageMode + 1, injectBuiltinPcm)
                            }
                        }
                        return
                    }
                    onStatus(
                        when (error) {
                            SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
                                "Govorni servis nema mrežnu vezu"
                            SpeechRecognizer.ERROR_AUDIO -> "Problem sa ulazom mikrofona"
                            SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ->
                                "Jezik nije podržan; ažuriraj govorni servis"
                            SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "Jezički model nije preuzet"
                            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Dozvoli pristup mikrofonu"
                            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Govorni servis je zauzet"
                            SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH ->
                                if (injectBuiltinPcm)
                                    "Nema rezultata iz ugrađenog MIC-a; servis možda ne podržava PCM ulaz"
                                else "Govor nije prepoznat"
                            else -> "Greška prepoznavanja govora ($error)"
                        }
                    )
                }

                override fun onRmsChanged(rmsdB: Float) = Unit
                override fun onBufferReceived(buffer: ByteArray?) = Unit
                override fun onEvent(eventType: Int, params: Bundle?) = Unit
                override fun onLanguageDetection(results: Bundle) = Unit
            })
            // Set before startListening because the watchdog and the feed loop both require active
            // to be true.
            active.set(true)
            onListening(true)
            recognizer!!.startListening(intent)
            if (injectBuiltinPcm) {
                // Started after startListening, on a daemon thread so it never keeps the process
                // alive.
                val capture = Thread({ feedBuiltinMic(session) }, "TeraBuiltinMicToSpeech")
                capture.isDaemon = true
                capture.start()
                feedThread = capture
            }
            // The session check makes this a no-op for a session that has already finished or been
            // replaced.
            mainHandler.postDelayed({
                if (session == generation && active.get()) {
                    val missingResult = lastPreview
                    finish(sendCancel = true)
                    if (missingResult.isNotEmpty()) onText(missingResult)
                    else onStatus(
                        if (injectBuiltinPcm) "Govorni servis nije obradio zvuk ugrađenog MIC-a. Pokušaj bez spoljnog mikrofona"
                        else "Nema prepoznatog govora; provjeri Google govorni servis"
                    )
                }
            }, MAX_LISTEN_MS)
        } catch (error: Exception) {
            // Covers failures in capture setup, recognizer creation and startListening; finish
            // releases whatever was partly built.
            finish(sendCancel = true)
            onStatus("Ugrađeni mikrofon ili govorni servis nijesu mogli da se pokrenu")
        }
    }

    /**
     * Takes the top hypothesis, trimmed. A null bundle or a missing list yields an empty string.
     */
    private fun wordsFrom(results: Bundle?): String =
        results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            ?.trim()
            .orEmpty()

    private fun prepareBuiltinPcm(builtin: AudioDeviceInfo) {
        val minimumBytes = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // A non-positive minimum means this format cannot be captured, so setup aborts through the
        // catch in startAttempt.
        check(minimumBytes > 0) { "No PCM input buffer" }
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) throw SecurityException("Microphone permission is required")

        // The buffer is twice the minimum, but at least 8000 bytes, which is 250 ms of 16 kHz
        // 16-bit mono.
        val capture = AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .build()
            )
            .setBufferSizeInBytes(maxOf(minimumBytes * 2, 8_000))
            .build()
        // The recorder is released here because it is not yet stored in recording, where finish
        // would release it.
        if (capture.state != AudioRecord.STATE_INITIALIZED || !capture.setPreferredDevice(builtin)) {
            capture.release()
            error("Built-in mic route rejected")
        }
        recording = capture

        // The read end, index 0, goes to the speech service; the write end, index 1, stays with
        // the feed thread.
        val pipe = ParcelFileDescriptor.createPipe()
        pipeInput = pipe[0]
        pipeOutput = pipe[1]
    }

    private fun feedBuiltinMic(session: Long) {
        // Local copies are taken because finish nulls the fields. If finish already ran, the
        // thread returns at once.
        val capture = recording ?: return
        val output = pipeOutput ?: return
        try {
            capture.startRecording()
            check(capture.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "Mic not recording" }
            // 3200 bytes is 1600 samples, which is 100 ms per read at 16 kHz mono 16-bit.
            val buffer = ByteArray(3_200)
            var unverifiedRouteReads = 0
            var loggedAudio = false
            val captureStarted = SystemClock.elapsedRealtime()
            var lastAudibleAt = captureStarted
            // Closing the write end when the loop exits tells the service the audio stream has
            // ended.
            ParcelFileDescriptor.AutoCloseOutputStream(output).use { pcm ->
                while (active.get() && session == generation) {
                    val read = capture.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                    // Error codes end the loop, and so does a recorder that has been stopped or
                    // released.
                    if (read <= 0) break
                    // Stop as soon as the capture is routed anywhere but the built-in mic.
                    val routed = capture.routedDevice
                    if (routed == null) {
                        // After 30 consecutive reads with no routed device (about 3 s at 100 ms
                        // each), capture aborts. Any verified read resets the count.
                        if (++unverifiedRouteReads >= 30) {
                            throw IllegalStateException("Mic route not verified")
                        }
                    } else {
                        // A route to any other device throws; the catch below ends the session.
                        check(routed.type == AudioDeviceInfo.TYPE_BUILTIN_MIC) { "External mic detected" }
                        unverifiedRouteReads = 0
                    }
                    if (TeraMicInputPolicy.hasAudiblePcm(buffer, read)) {
                        val now = SystemClock.elapsedRealtime()
                        lastAudibleAt = now
                        pcmAudioSeen = true
                        if (!loggedAudio) {
                            loggedAudio = true
                            mainHandler.post {
                                if (session == generation && active.get()) {
                                    onStatus("Ugrađeni mikrofon prima zvuk; prepoznajem…")
                                }
                            }
                        }
                    }
                    pcm.write(buffer, 0, read)
                    val now = SystemClock.elapsedRealtime()
                    // Example: sound at 1.0 s then silence ends capture at 2.65 s. Sound at 0.2 s
                    // then silence cannot end it before 2.0 s has passed.
                    val naturalPauseEnd = pcmAudioSeen &&
                        now - lastAudibleAt >= END_SILENCE_MS &&
                        now - captureStarted > 2_000L
                    if (naturalPauseEnd || now - captureStarted >= MAX_PCM_MS) {
                        break
                    }
                }
            }
        } catch (error: Exception) {
            // finish and the callbacks run on the main thread. A write that fails because finish
            // closed the pipe stays silent, since the generation has already changed.
            mainHandler.post {
                if (session == generation && active.get()) {
                    finish(sendCancel = true)
                    onStatus("Nije moguće potvrditi ugrađeni mikrofon; diktiranje je zaustavljeno")
                }
            }
        } finally {
            // Wrapped because finish may already have stopped or released the recorder.
            runCatching { capture.stop() }
        }
    }

    /**
     * Cancels any in-flight recognition; a no-op for listeners when nothing is active.
     */
    fun stop() = finish(sendCancel = true)

    private fun finish(sendCancel: Boolean) {
        // Bumping generation first invalidates pending callbacks, posted runnables and the feed
        // loop before anything is released.
        generation++
        acceptingResults = false
        // getAndSet makes onListening(false) fire once, even when finish runs repeatedly.
        val wasActive = active.getAndSet(false)
        // Cancel is sent only when the service has not already delivered a result or an error.
        if (sendCancel) runCatching { recognizer?.cancel() }
        runCatching { recognizer?.destroy() }
        recognizer = null
        // Each release is wrapped on its own so that one failure does not skip the rest.
        runCatching { pipeOutput?.close() }
        runCatching { pipeInput?.close() }
        pipeOutput = null
        pipeInput = null
        // The feed thread's own stop in its finally block is wrapped to tolerate this release.
        runCatching { recording?.stop() }
        runCatching { recording?.release() }
        recording = null
        feedThread = null // daemon; its loop ends once the session changes
        usingInjectedPcm = false
        if (wasActive) onListening(false)
    }

    /** Idempotent, safe from any caller's shutdown path. */
    fun close() = finish(sendCancel = true)
}
