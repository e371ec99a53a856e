/*
 * Wraps one ExoPlayer on the main looper behind a listener-based deck API: setSource, then
 * prepareAsync, then start, with reset and release tearing it down. Player events feed the
 * prepared, completion, error, info and buffering-percent callbacks, each gated by the released
 * and hasSource flags. Audio runs through five processors installed in a custom audio sink, and
 * the deck's volume, roll, scratch and effect calls write straight to those same instances.
 * Metadata getters combine the player's current format and metadata with stream info looked up
 * from the source URL.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.DefaultAudioTrackBufferSizeProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

class ExoDeckPlayer(context: Context) {
    companion object {
        /**
         * Info codes sent to the info listener when the playback state enters or leaves
         * STATE_BUFFERING.
         */
        const val BUFFERING_START = 701
        const val BUFFERING_END = 702
    }

    /**
     * HTTP sources get 8 s connect and read timeouts, redirects between http and https, and fixed
     * User-Agent and Referer headers on every request.
     */
    private val httpFactory = DefaultHttpDataSource.Factory()
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(8_000)
        .setReadTimeoutMs(8_000)
        .setDefaultRequestProperties(
            mapOf(
                "User-Agent" to "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 Chrome/130.0 Mobile Safari/537.36",
                "Referer" to "https://www.youtube.com/"
            )
        )
    /**
     * Non-HTTP URIs such as files and content URIs go to the platform sources, and HTTP(S) ones go
     * to httpFactory.
     */
    private val sourceFactory = DefaultDataSource.Factory(context.applicationContext, httpFactory)
    private val deckGainProcessor = TeraDeckGainAudioProcessor()
    private val peakGuardProcessor = TeraPeakGuardAudioProcessor()
    private val rollProcessor = RollMonsterAudioProcessor()
    private val liveFxProcessor = LiveFxAudioProcessor()
    private val specialFxProcessor = TeraSpecialFxAudioProcessor()

    // The deck effect chain order is fixed:
    // Roll/Scratch -> Live FX -> special effect -> peak guard -> gain.
    private val renderersFactory = object : DefaultRenderersFactory(context.applicationContext) {
        // The multiplication factor scales the computed PCM buffer size, which is then clamped
        // between the minimum and maximum durations set here.
        override fun buildAudioSink(
            context: Context,
            enableFloatOutput: Boolean,
            enableAudioOutputPlaybackParams: Boolean
        ): AudioSink {
            // Ask Media3 for a larger AudioTrack PCM buffer (350ms..750ms).
            val sink = DefaultAudioSink.Builder(context)
                .setAudioTrackBufferSizeProvider(
                    DefaultAudioTrackBufferSizeProvider.Builder()
                        .setMinPcmBufferDurationUs(350_000)
                        .setMaxPcmBufferDurationUs(750_000)
                        .setPcmBufferMultiplicationFactor(4)
                        .build()
                )
                .setAudioProcessors(
                    arrayOf<AudioProcessor>(
                        rollProcessor,
                        liveFxProcessor,
                        specialFxProcessor,
                        peakGuardProcessor,
                        deckGainProcessor
                    )
                )
                .build()
            return sink
        }
    }
    /**
     * Playback starts after 750 ms is buffered, resumes after a rebuffer once 2 s is buffered, and
     * loading keeps 10 s to 40 s ahead, with time thresholds taking priority over byte limits; 40
     * s is also the 100 percent mark in pollBuffering.
     */
    private val delegate: ExoPlayer = ExoPlayer.Builder(context.applicationContext, renderersFactory)
        .setMediaSourceFactory(DefaultMediaSourceFactory(sourceFactory))
        .setLoadControl(
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(10_000, 40_000, 750, 2_000)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
        )
        .setLooper(Looper.getMainLooper())
        .setWakeMode(C.WAKE_MODE_NETWORK)
        .build()
        .also {
            // Passing false leaves audio focus unhandled, so the player will not pause or duck for
            // other apps on its own.
            it.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                false
            )
            it.repeatMode = Player.REPEAT_MODE_OFF
            // Nothing plays until start() is called.
            it.playWhenReady = false
        }
    private var released = false
    private var hasSource = false
    /**
     * Makes the prepared callback fire once per source; only reset clears it.
     */
    private var preparedDispatched = false
    private var sourceUrl: String? = null
    /**
     * Set from the URL in setSource, and a non-null value also rules out a live title in
     * sourceLiveTitle.
     */
    private var extractedAudioInfo: ProStreamResolver.ExtractedAudioInfo? = null
    /**
     * Toggles the player's own volume between 1 and 0, which is separate from the deck gain in the
     * processor chain.
     */
    private val localMonitor: (Boolean) -> Unit = { set ->
        if (!released) delegate.volume = if (set) 1f else 0f
    }
    private var bufferingListener: ((ExoDeckPlayer, Int) -> Unit)? = null
    /**
     * The values -1 and null mean nothing has been reported yet, so the first poll or state change
     * always dispatches.
     */
    private var lastBufferPercent = -1
    private var lastBuffering: Boolean? = null
    private var preparedListener: (() -> Unit)? = null
    private var completionListener: (() -> Unit)? = null
    private var errorListener: ((ExoDeckPlayer, Int, Int) -> Boolean)? = null
    private var infoListener: ((ExoDeckPlayer, Int, Int) -> Boolean)? = null

    init {
        delegate.addAnalyticsListener(object : AnalyticsListener {
            // Starts 5 s in the past so the first underrun is logged at once; after that,
            // underruns are logged at most once every 5 s.
            private var lastReportMs = -5_000L
            override fun onAudioUnderrun(
                eventTime: AnalyticsListener.EventTime,
                bufferSize: Int,
                bufferSizeMs: Long,
                elapsedSinceLastFeedMs: Long
            ) {
                val nowMs = SystemClock.elapsedRealtime()
                if (nowMs - lastReportMs >= 5_000L) {
                    lastReportMs = nowMs
                    BlackBox.log(
                        "AUDIO UNDERRUN pcmBytes=$bufferSize pcmMs=$bufferSizeMs elapsedSinceFeedMs=$elapsedSinceLastFeedMs"
                    )
                }
            }
        })
        // Unregistered in release(), and the callback ignores updates once released is set.
        WifiLocalMonitor.register(localMonitor)

        delegate.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (released || !hasSource) return
                if (playbackState == Player.STATE_READY && !preparedDispatched) {
                    preparedDispatched = true
                    preparedListener?.invoke()
                }
                // With repeat-one on, the player loops instead of reaching STATE_ENDED, so
                // completion does not fire.
                if (playbackState == Player.STATE_ENDED) completionListener?.invoke()
                dispatchBufferState()
                pollBuffering()
            }

            override fun onIsLoadingChanged(isLoading: Boolean) {
                if (released || !hasSource) return
                dispatchBufferState()
                pollBuffering()
            }

            override fun onPlayerError(error: PlaybackException) {
                if (released || !hasSource) return
                // The Media3 error code goes in the first extra and 0 in the second; the
                // listener's Boolean result is ignored.
                errorListener?.invoke(this@ExoDeckPlayer, error.errorCode, 0)
            }
        })
    }

    val sourceAudioDescription: String
        get() {
            // Uses the average bitrate, then the peak bitrate, then 0, and falls back to the
            // resolver's description when the label comes back blank or no format is known yet.
            delegate.audioFormat?.let { format ->
                val kbps = format.averageBitrate.takeIf { it > 0 }
                    ?: format.peakBitrate.takeIf { it > 0 }
                return AudioQualityLabel.describe(
                    format.sampleMimeType.orEmpty(),
                    kbps?.toLong() ?: 0L
                ).ifBlank { extractedAudioInfo?.description().orEmpty() }
            }
            return extractedAudioInfo?.description().orEmpty()
        }

    val sourceLiveTitle: String
        get() {
            if (released || !hasSource) return ""
            val source = sourceUrl.orEmpty()
            // A title is returned only for an HTTP(S) source with no resolver info whose item is
            // live or has an unknown duration.
            if (extractedAudioInfo != null ||
                !(source.startsWith("http://") || source.startsWith("https://")) ||
                !(delegate.isCurrentMediaItemLive ||
                        delegate.duration == C.TIME_UNSET)
            ) {
                return ""
            }
            return ReceiverNowPlaying.clean(delegate.mediaMetadata.title?.toString())
        }

    val sourceArtistAndTitle: String
        get() {
            if (released || !hasSource) return ""
            val metadata = delegate.mediaMetadata
            val artist = metadata.artist?.toString()?.trim().orEmpty()
            val title = metadata.title?.toString()?.trim().orEmpty()
            // Both parts must be non-blank, or the result is empty rather than half a label.
            return if (artist.isBlank() || title.isBlank()) {
                ""
            } else {
                "$artist – $title"
            }
        }

    val audioSessionId: Int
        get() = delegate.audioSessionId

    val duration: Int
        get() {
            val value = delegate.duration
            // Unknown or negative durations read as 0, and values above Int.MAX_VALUE ms are
            // clamped.
            return if (value == C.TIME_UNSET || value < 0L) 0
            else value.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        }

    val currentPosition: Int
        get() = delegate.currentPosition
            .coerceIn(0L, Int.MAX_VALUE.toLong())
            .toInt()

    val isPlaying: Boolean
        get() = delegate.isPlaying

    val rollBpm: Int
        get() = rollProcessor.bpm

    val isPrepared: Boolean
        get() = hasSource && preparedDispatched

    val bufferedAheadMs: Long
        get() {
            if (released || !hasSource) return 0L
            // Floored at 0, so a playhead past the buffered position counts as nothing buffered.
            val playerAhead = (delegate.bufferedPosition - delegate.currentPosition)
                .coerceAtLeast(0L)
            // Report the larger of the two buffer estimates.
            val totalRuntime = delegate.totalBufferedDuration.coerceAtLeast(0L)
            return maxOf(playerAhead, totalRuntime)
        }

    fun setSource(uri: Uri) {
        check(!released) { "Exo deck already released" }
        // reset() clears the previous item's flags, effects and media before the new item is set,
        // so preparedDispatched starts false for it.
        reset()
        hasSource = true
        val source = uri.toString()
        sourceUrl = source
        extractedAudioInfo = ProStreamResolver.audioInfoForUrl(source)
        delegate.setMediaItem(MediaItem.fromUri(uri))
    }

    fun prepareAsync() {
        // Throws IllegalStateException unless setSource ran and release did not; readiness arrives
        // later through the prepared listener.
        check(hasSource && !released) { "Exo deck has no media source" }
        delegate.prepare()
    }

    fun start() {
        // play() only sets playWhenReady, so audio starts once the item is prepared and ready.
        check(hasSource && !released) { "Exo deck not initialized" }
        delegate.play()
    }

    fun setRepeatOne(enabled: Boolean) {
        if (!released) delegate.repeatMode =
            if (enabled) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    }

    fun pause() {
        if (!released) delegate.pause()
    }

    fun stop() {
        if (released) return
        setScratchVelocity(null)
        releaseRollEffect()
        // Unlike reset, the media item and hasSource survive, but preparedDispatched stays true,
        // so the prepared listener does not fire again for this source.
        delegate.stop()
        delegate.playWhenReady = false
    }

    fun seekTo(positionMs: Int) {
        if (!released && hasSource) delegate.seekTo(positionMs.toLong())
    }

    fun reset() {
        if (released) return
        setScratchVelocity(null)
        releaseRollEffect()
        // Only reset discards tempo analysis; stop keeps it.
        rollProcessor.resetTempoAnalysis()
        hasSource = false
        sourceUrl = null
        extractedAudioInfo = null
        preparedDispatched = false
        lastBufferPercent = -1
        lastBuffering = null
        // The flags are cleared before stopping, so any state callback after this point is dropped
        // by the !hasSource check until the next setSource.
        delegate.stop()
        delegate.clearMediaItems()
        delegate.playWhenReady = false
    }

    fun release() {
        if (released) return
        setScratchVelocity(null)
        releaseRollEffect()
        WifiLocalMonitor.unregister(localMonitor)
        // Set before delegate.release(), so the guarded methods and callbacks become no-ops from
        // here on.
        released = true
        delegate.release()
    }

    fun setVolume(left: Float, right: Float) {
        // Averages the two channels into one gain clamped to 0..1; for example, left 1.0 and right
        // 0.4 give 0.7, so balance is not kept.
        if (!released) deckGainProcessor.setGain(((left + right) * 0.5f).coerceIn(0f, 1f))
    }

    /**
     * Becomes true once the roll processor has processed any frame, meaning audio has actually
     * reached the chain.
     */
    fun hasRollPcmOutput(): Boolean = rollProcessor.processedFrames > 0L

    fun setRollPreset(index: Int, bars: Double) {
        if (!released) rollProcessor.activate(index, bars)
    }

    fun releaseRollEffect() {
        rollProcessor.deactivate()
    }

    /**
     * Scratching needs a loaded, playing deck and scratch history already captured by the roll
     * processor.
     */
    fun canScratch(): Boolean =
        !released &&
            hasSource &&
            isPlaying &&
            rollProcessor.hasScratchHistory()

    fun setScratchVelocity(velocity: Float?) {
        if (!released) rollProcessor.setScratchVelocity(velocity)
    }

    fun setLiveFx(type: Int, amount: Float, division: Int, bpm: Int) {
        // Not guarded by released; the bpm is the caller's value, not rollBpm.
        liveFxProcessor.set(type, amount, division, bpm)
    }

    fun setSpecialFx(type: Int, amount: Float, division: Int, bpm: Int, pitch: Int) {
        specialFxProcessor.set(type, amount, division, bpm, pitch)
    }

    fun hasLiveFxPcmOutput(): Boolean = liveFxProcessor.processedFrames > 0L

    fun setOnPreparedListener(listener: () -> Unit) { preparedListener = listener }
    fun setOnCompletionListener(listener: () -> Unit) { completionListener = listener }
    fun setOnErrorListener(listener: (ExoDeckPlayer, Int, Int) -> Boolean) {
        errorListener = listener
    }
    fun setOnInfoListener(listener: (ExoDeckPlayer, Int, Int) -> Boolean) {
        infoListener = listener
    }
    fun setOnBufferingUpdateListener(listener: (ExoDeckPlayer, Int) -> Unit) {
        bufferingListener = listener
    }

    private fun dispatchBufferState() {
        // Only transitions are reported: entering buffering sends BUFFERING_START once, leaving it
        // sends BUFFERING_END once, and repeat calls in the same state send nothing.
        val buffering = delegate.playbackState == Player.STATE_BUFFERING
        if (buffering == lastBuffering) return
        lastBuffering = buffering
        infoListener?.invoke(
            this,
            if (buffering) BUFFERING_START else BUFFERING_END,
            0
        )
    }

    /**
     * Public so callers can poll between player events; the callback fires only when the
     * whole-percent value changes.
     */
    fun pollBuffering() {
        if (released || !hasSource) return
        // Percentage is relative to a 40s buffer.
        val bufferedMs = maxOf(
            (delegate.bufferedPosition - delegate.currentPosition).coerceAtLeast(0L),
            delegate.totalBufferedDuration.coerceAtLeast(0L)
        )
        // For example, 12,500 ms buffered gives 12,500 × 100 / 40,000 = 31 with integer division,
        // and 40 s or more reads as 100.
        val percent = ((bufferedMs * 100L) / 40_000L)
            .coerceIn(0L, 100L)
            .toInt()
        if (percent != lastBufferPercent) {
            lastBufferPercent = percent
            bufferingListener?.invoke(this, percent)
        }
    }
}
