/*
 * Turns a text announcement into speech. It waits for a TextToSpeech engine, trying the Google
 * engine first and then the default one, and identifies the text's language. It then picks a
 * matching installed voice, synthesizes the text to a WAV file in the cache directory, and plays
 * that file on one background thread through TeraVoicePcmPlayer, applying live effects, volume,
 * tempo and speed while the service's music is ducked. Engine and worker callbacks are posted back
 * to the main looper and dropped once closed or when their captured generation or epoch is stale.
 * Only one announcement runs at a time, guarded by busy, which finish clears.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class TeraAnnouncementEngine(private val context: Context) {
    /**
     * Receives each status message together with the current busy flag; publish stops calling it
     * once closed.
     */
    var onState: ((String, Boolean) -> Unit)? = null
    var onResetVoiceFx: (() -> Unit)? = null
    private var speech: TextToSpeech? = null
    private var voiceReady = false
    private val main = Handler(Looper.getMainLooper())
    private val audioWorker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "Talvavel-VoicePCM").apply { isDaemon = true }
    }
    private val language = TeraVoiceLanguage()
    /**
     * Incremented for each announcement, cancel and close; posted callbacks compare the value they
     * captured with it and drop stale results.
     */
    private var generation = 0L
    /**
     * Bumped on every initVoice call so an init callback from a replaced engine instance is
     * ignored.
     */
    private var engineEpoch = 0L
    private var closed = false
    private var busy = false
    private var voicePlayer: TeraVoicePcmPlayer? = null
    private var activeUtterance: String? = null
    private var activeFile: File? = null
    private var isGoogle = true
    private var status = "INITIALIZING VOICE"
    private var voiceDescription = ""
    private var options: List<TeraVoiceFxSetting> = emptyList()
    private var liveVolume = 1f
    private var liveBpm = 120
    private var liveSpeechRate = 1f
    /**
     * Rate handed to the engine at synthesis time, passed to the player separately from
     * liveSpeechRate, which may change during playback.
     */
    private var synthesizedSpeechRate = 1f

    init {
        initVoice(true)
    }

    fun updateLiveSpeed(rate: Float) {
        liveSpeechRate = normalizeTeraSpeechRate(rate)
        voicePlayer?.updateSpeechRate(liveSpeechRate)
    }

    fun updateLiveControls(effects: List<TeraVoiceFxSetting>, volume: Float, bpm: Int) {
        options = validVoiceFx(effects)
        liveVolume = volume.coerceIn(0f, 1f)
        // Out-of-range tempo resets to 120 instead of clamping, e.g. 30 becomes 120 while 220 is
        // kept.
        liveBpm = if (bpm in 40..220) bpm else 120
        voicePlayer?.updateControls(TeraVoiceLiveConfig(options, liveVolume, liveBpm))
    }

    fun refreshState() { onState?.invoke(status, busy) }

    private fun publish(message: String) {
        status = message
        if (!closed) onState?.invoke(message, busy)
    }

    private fun initVoice(preferGoogle: Boolean) {
        if (closed) return
        val epoch = ++engineEpoch
        voiceReady = false
        isGoogle = preferGoogle
        val listener = TextToSpeech.OnInitListener { status ->
            main.post {
                if (closed || epoch != engineEpoch) return@post
                if (status == TextToSpeech.SUCCESS) {
                    voiceReady = true
                    speech?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String) = Unit
                        override fun onDone(utteranceId: String) {
                            main.post { if (!closed && activeUtterance == utteranceId) playSynthesizedFile() }
                        }
                        override fun onError(utteranceId: String) {
                            main.post { if (!closed && activeUtterance == utteranceId) finish("VOICE SYNTHESIS FAILED") }
                        }
                        // The two-argument overload just routes to the single-argument handler so
                        // both error paths end in finish.
                        override fun onError(utteranceId: String, errorCode: Int) = onError(utteranceId)
                    })
                    publish(if (isGoogle) "GOOGLE VOICE READY" else "ANDROID VOICE READY")
                } else if (preferGoogle) {
                    runCatching { speech?.shutdown() }
                    speech = null
                    initVoice(false)
                } else {
                    publish("TTS ENGINE UNAVAILABLE · INSTALL ANDROID VOICES")
                }
            }
        }
        try {
            speech = if (preferGoogle) TextToSpeech(context, listener, GOOGLE_TTS) else TextToSpeech(context, listener)
        } catch (_: Exception) {
            // A constructor that throws takes the same fallback path as a failed init callback.
            if (preferGoogle) initVoice(false) else publish("TTS ENGINE UNAVAILABLE · INSTALL ANDROID VOICES")
        }
    }

    fun announce(
        rawText: String,
        selectedEffects: List<TeraVoiceFxSetting> = emptyList(),
        speechRate: Float = 1f,
        volume: Float = 1f,
        bpm: Int = 120,
    ): Boolean {
        // A second request while one is active is refused with false, so the caller knows nothing
        // was started.
        if (closed || busy) return false
        if (!voiceReady || speech == null) {
            publish("VOICE NOT READY · CHECK TTS SETTINGS")
            return false
        }
        // Text is trimmed and cut to 400 characters; blank text returns false before any state
        // changes.
        val text = rawText.trim().take(MAX_ANNOUNCEMENT_CHARS)
        if (text.isBlank()) return false

        val requestGeneration = ++generation
        val normalizedRate = normalizeTeraSpeechRate(speechRate)
        synthesizedSpeechRate = normalizedRate
        // Applies the requested values to the live controls as well, so the player starts with
        // them.
        updateLiveSpeed(normalizedRate)
        updateLiveControls(selectedEffects, volume, bpm)
        busy = true
        publish("IDENTIFYING LANGUAGE")
        language.identify(text) { detected, reason ->
            main.post {
                // Drops the identification result if the request was cancelled, the engine closed
                // or a newer request started meanwhile.
                if (closed || !busy || requestGeneration != generation) return@post
                val tts = speech ?: return@post finish("TTS UNAVAILABLE")
                val voiceLocale = chooseVoice(tts, detected)
                if (voiceLocale == null) return@post finish("NO COMPATIBLE TTS VOICE · INSTALL VOICE DATA")
                // Marked as fallback when no language was detected or the chosen voice speaks a
                // different language, e.g. text detected as Finnish spoken by an English voice.
                val fallback = detected == null || voiceLocale.language != detected.language
                val speedCode = runCatching { tts.setSpeechRate(normalizedRate) }.getOrDefault(TextToSpeech.ERROR)
                val speedText = if (speedCode == TextToSpeech.SUCCESS) {
                    "SPEED ${teraSpeechRatePercent(normalizedRate)}%"
                } else {
                    "SPEED UNAVAILABLE · ENGINE DEFAULT"
                }
                voiceDescription = "${if (fallback) "FALLBACK" else reason}${voiceLocale.displayLanguage.uppercase(Locale.ROOT)}$speedText"
                // The id links the engine's onDone and onError callbacks to this request through
                // activeUtterance and also names the cache file.
                val utteranceId = "tera_${requestGeneration}_${System.nanoTime()}"
                val file = File(context.cacheDir, "$utteranceId.wav")
                activeUtterance = utteranceId
                activeFile = file
                publish("$voiceDescription · SYNTHESIZING")
                val code = runCatching { tts.synthesizeToFile(text, Bundle(), file, utteranceId) }
                    .getOrDefault(TextToSpeech.ERROR)
                // On success nothing more happens here; the onDone callback later posts
                // playSynthesizedFile.
                if (code != TextToSpeech.SUCCESS) finish("VOICE SYNTHESIS FAILED")
            }
        }
        return true
    }

    // Tries the detected locale first, then the device default, then US English.
    private fun chooseVoice(tts: TextToSpeech, preferred: Locale?): Locale? {
        // Duplicates are removed by language tag, so a device default of en-US and Locale.US are
        // tried only once.
        val ordered = listOfNotNull(preferred, Locale.getDefault(), Locale.US).distinctBy { it.toLanguageTag() }
        for (locale in ordered) {
            val code = runCatching { tts.setLanguage(locale) }.getOrDefault(TextToSpeech.LANG_NOT_SUPPORTED)
            // LANG_AVAILABLE or any higher result, such as country or variant available, counts as
            // supported.
            if (code >= TextToSpeech.LANG_AVAILABLE) {
                val best = runCatching { tts.voices }.getOrNull()
                    ?.filter { it.locale.language.equals(locale.language, ignoreCase = true) }
                    ?.minWithOrNull(compareBy<Voice> { it.isNetworkConnectionRequired }.thenByDescending { it.quality })
                if (best != null && runCatching { tts.setVoice(best) }.getOrDefault(TextToSpeech.ERROR) == TextToSpeech.SUCCESS) {
                    return best.locale
                }
                // When no voice matches or setVoice fails, the language set by setLanguage is
                // kept.
                return locale
            }
        }
        return null
    }

    private fun playSynthesizedFile() {
        val file = activeFile
        // 44 bytes is the size of a canonical WAV header, so a shorter file holds no samples.
        if (file == null || !file.isFile || file.length() < 44L) {
            finish("VOICE AUDIO UNAVAILABLE")
            return
        }
        val requestGeneration = generation
        val player = TeraVoicePcmPlayer().also {
            voicePlayer = it
            it.updateControls(TeraVoiceLiveConfig(options, liveVolume, liveBpm))
            it.updateSpeechRate(liveSpeechRate)
        }
        // Ducking by 2/3 leaves the music at one third, as the status text says.
        BreakPlaybackService.setAnnouncementDucking(DUCK_MUSIC_BY)
        publish("SPEAKING · MUSIC AT 1/3 · $voiceDescription")
        audioWorker.execute {
            val result = try {
                // This callback fires when the voice itself ends, before the effects tail, so
                // ducking is lifted early while playback continues.
                player.play(file, synthesizedSpeechRate) {
                    main.post {
                        if (!closed && requestGeneration == generation) {
                            BreakPlaybackService.setAnnouncementDucking(0f)
                            publish("VOICE COMPLETE · FX TAIL UP TO 5 SEC")
                        }
                    }
                }
                null
            } catch (error: Exception) {
                "VOICE AUDIO FAILED · ${error.message.orEmpty().take(72)}"
            }
            // A null result means play returned normally.
            main.post { if (!closed && requestGeneration == generation) finish(result ?: "ANNOUNCEMENT COMPLETE") }
        }
    }

    private fun finish(message: String) {
        // Cleanup order: restore music, stop the player, delete the WAV file, clear busy and
        // options; onResetVoiceFx only runs while not closed.
        BreakPlaybackService.setAnnouncementDucking(0f)
        voicePlayer?.cancel()
        voicePlayer = null
        activeUtterance = null
        runCatching { activeFile?.delete() }
        activeFile = null
        busy = false
        options = emptyList()
        if (!closed) {
            publish(message)
            onResetVoiceFx?.invoke()
        }
    }

    fun cancel() {
        if (closed || !busy) return
        // Bumping generation first makes any in-flight identification or playback callback a
        // no-op.
        generation += 1L
        runCatching { speech?.stop() }
        finish("ANNOUNCEMENT CANCELLED")
    }

    fun close() {
        if (closed) return
        generation += 1L
        // Setting closed before finish keeps finish from publishing or resetting effects.
        closed = true
        runCatching { speech?.stop() }
        runCatching { speech?.shutdown() }
        speech = null
        voicePlayer?.cancel()
        finish("CLOSED")
        language.close()
        // shutdownNow interrupts the worker thread if a playback is still running.
        audioWorker.shutdownNow()
    }

    companion object {
        private const val GOOGLE_TTS = "com.google.android.tts"
        private const val MAX_ANNOUNCEMENT_CHARS = 400
        private const val DUCK_MUSIC_BY = 2f / 3f
    }
}
