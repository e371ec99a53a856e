/*
 * Taps a 16-bit or float PCM stream in a Media3 audio pipeline. It passes the audio through while
 * keeping about 32 seconds of history and measuring tempo, and can overlay a loop of whole bars
 * and a scratch voice. Callers hand requests over through atomics: activate and deactivate publish
 * a Command, and setScratchVelocity publishes a turntable speed. queueInput reads both once per
 * buffer, then per frame writes the ring, plays a captured loop from a loop-length boundary,
 * crossfades the voices and feeds 10 ms level windows to estimateTempo, whose bpm gates later
 * activate calls. configure must run before queueInput because it sizes the ring and frame format.
 */
package com.talvavel.breakmonster

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sqrt

@OptIn(UnstableApi::class)
class RollMonsterAudioProcessor : AudioProcessor {
    /**
     * A loop request; generation differs for each accepted activate call, so consumeCommand can
     * tell a new request from the same one read again on the next buffer.
     */
    data class Command(
        val preset: Int,
        val bars: Double,
        val bpm: Int,
        val anchorNs: Long,
        val generation: Long
    )
    /**
     * Last published tempo estimate, 0 until estimateTempo finds one or after resetTempoAnalysis;
     * activate refuses requests while it lies outside 40 to 220.
     */
    @Volatile var bpm = 0
        private set
    /**
     * Frames consumed since the last configure or flush, added once per buffer; hasScratchHistory
     * compares it with half a second.
     */
    @Volatile var processedFrames = 0L
        private set
    @Volatile
    private var anchorNs = SystemClock.elapsedRealtimeNanos()

    /**
     * Latest loop request; consumeCommand reacts only to a change from set to null or to a new
     * generation.
     */
    private val command = AtomicReference<Command?>()
    private val scratchVelocity = AtomicReference<Float?>()
    @Volatile
    private var scratchUpdatedAtNs = 0L
    private var generation = 0L
    private var inputFormat = AudioProcessor.AudioFormat.NOT_SET
    private var outputFormat = AudioProcessor.AudioFormat.NOT_SET
    private var output = AudioProcessor.EMPTY_BUFFER
    private var reusableOutput = AudioProcessor.EMPTY_BUFFER
    /**
     * Request waiting for the playing loop to reach its end before it takes over.
     */
    private var pendingCommand: Command? = null
    /**
     * Set when the request is withdrawn while a loop plays, so the loop fades and stops at its
     * next boundary instead of cutting mid-loop.
     */
    private var releaseAtBoundary = false
    private var exitFadeFrames = 0
    private var channels = 0
    private var sampleRate = 0
    private var ringFrames = 0
    private var ring = FloatArray(0)
    private var loop = FloatArray(0)
    private var targetLoopFrames = 0
    private var ringWrite = 0
    private var frameCounter = 0L
    private var active: Command? = null
    /**
     * Generation already acted on; -1 after clearState, so a Command still held in command is
     * taken up again after a flush.
     */
    private var seenGeneration = -1L
    private var commandPresent = false
    private var loopFrames = 0
    private var loopCursor = 0.0
    private var wet = 0f
    private var wetTarget = 0f
    private var blendStep = 0f
    private var inputEnded = false
    private var scratchEngaged = false
    private var scratchPosition = 0.0
    private var scratchRate = 0f
    private var scratchBlend = 0f
    private var scratchGain = 0f
    private var bytesPerSample = 0
    private var floatPcm = false
    private var blendFrames = 0
    /**
     * First frame on which the loop is captured and played; Long.MAX_VALUE keeps the effect off.
     */
    private var activationFrame = Long.MAX_VALUE
    /**
     * Loop frames played since the loop started or was swapped; each multiple of loopFrames marks
     * a loop boundary.
     */
    private var effectFrames = 0L
    private var wetFrame = FloatArray(2)
    private var envelopeAccumulator = 0f
    private var envelopeSamples = 0
    /**
     * 1600 windows of 10 ms each, so the estimator sees at most the last 16 seconds.
     */
    private val envelope = FloatArray(1600)
    private var envelopeWrite = 0
    private var envelopeCount = 0

    private var analysisFrames = 0
    private var lastTempoAnalysisAt = 0L

    /**
     * True once at least half a second has passed through, e.g. 24000 frames at 48000 Hz, so a
     * scratch starting 200 ms behind the write head reads recorded audio.
     */
    fun hasScratchHistory(): Boolean =
        sampleRate > 0 && ringFrames > 0 && processedFrames >= sampleRate / 2L

    /**
     * Null or non-finite speeds release the scratch; others are clamped to three times normal
     * speed, negative meaning backwards. The timestamp lets queueInput treat speeds older than 90
     * ms as zero.
     */
    fun setScratchVelocity(velocity: Float?) {
        scratchUpdatedAtNs = SystemClock.elapsedRealtimeNanos()
        scratchVelocity.set(velocity?.takeIf { it.isFinite() }?.coerceIn(-3f, 3f))
    }

    /**
     * Drops the estimate and all envelope history; clearState keeps them, so this is how tempo
     * detection starts over.
     */
    fun resetTempoAnalysis() {
        bpm = 0
        anchorNs = SystemClock.elapsedRealtimeNanos()
        analysisFrames = 0
        envelopeAccumulator = 0f
        envelopeSamples = 0
        envelopeWrite = 0
        envelopeCount = 0
        lastTempoAnalysisAt = 0
        envelope.fill(0f)
    }

    /**
     * Only preset -1 with positive bars and a detected tempo of 40 to 220 is accepted; anything
     * else is ignored silently. The tempo is frozen into the Command, so later estimates do not
     * change this request's loop length.
     */
    fun activate(preset: Int, bars: Double) {
        val tempo = bpm
        if (preset == -1 && bars > 0.0 && tempo in 40 until 221) {
            command.set(Command(preset, bars, tempo, anchorNs, ++generation))
        }
    }

    /**
     * Clearing the request lets consumeCommand stop at once or release at the next loop boundary,
     * depending on whether a loop is playing.
     */
    fun deactivate() {
        command.set(null)
    }

    /**
     * Accepts only 16-bit and float PCM and returns the format unchanged; it sizes the ring per
     * channel and calls clearState, dropping any playing loop or scratch.
     */
    override fun configure(
        inputAudioFormat: AudioProcessor.AudioFormat
    ): AudioProcessor.AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT && inputAudioFormat.encoding != C.ENCODING_PCM_FLOAT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        inputFormat = inputAudioFormat
        outputFormat = inputAudioFormat
        channels = inputAudioFormat.channelCount
        wetFrame = FloatArray(channels)
        sampleRate = inputAudioFormat.sampleRate
        bytesPerSample = if (inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT) 4 else 2
        floatPcm = bytesPerSample == 4
        // History ring holding roughly 32 seconds of input for loop capture and scratching.
        ringFrames = (sampleRate * 32.2f).toInt().coerceAtLeast(1)
        ring = FloatArray(ringFrames * channels)
        clearState()
        return outputFormat
    }

    override fun isActive(): Boolean = outputFormat != AudioProcessor.AudioFormat.NOT_SET

    /**
     * Hands each filled buffer out once; later calls return EMPTY_BUFFER until queueInput runs
     * again, which isEnded relies on.
     */
    override fun getOutput(): ByteBuffer {
        val result = output
        output = AudioProcessor.EMPTY_BUFFER
        if (result !== AudioProcessor.EMPTY_BUFFER) reusableOutput = result
        return result
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        // Integer division drops a trailing partial frame, whose bytes are still marked consumed
        // at the end.
        val frames = inputBuffer.remaining() / (bytesPerSample * channels)
        if (frames == 0) return
        val source = inputBuffer.slice().order(ByteOrder.LITTLE_ENDIAN)
        val outputSize = frames * channels * bytesPerSample
        val result = when {
            // The previous output is reused only when the consumer has drained it and it is large
            // enough; otherwise a new direct buffer is allocated.
            !reusableOutput.hasRemaining() &&
                reusableOutput !== AudioProcessor.EMPTY_BUFFER &&
                reusableOutput.capacity() >= outputSize -> {
                reusableOutput.clear().limit(outputSize)
                reusableOutput.order(ByteOrder.LITTLE_ENDIAN)
            }

            else -> ByteBuffer.allocateDirect(outputSize).order(ByteOrder.LITTLE_ENDIAN)
        }
        // Requests are read once per buffer, so one takes effect at the start of the next queued
        // buffer.
        consumeCommand()
        var scratch = scratchVelocity.get()
        // A stale scratch velocity is treated as a held (stopped) record.
        if (scratch != null && SystemClock.elapsedRealtimeNanos() - scratchUpdatedAtNs > 90_000_000L) {
            scratch = 0f
        }
        repeat(frames) {
            // Capture runs before this frame is written, so the loop holds the loopFrames frames
            // ending just before the activation frame.
            if (frameCounter >= activationFrame && active != null && loopFrames == 0) captureLoop()
            // At a loop boundary a withdrawn request turns the effect off, or a pending request
            // replaces the active one and restarts the loop from its first frame.
            if (active != null && loopFrames > 0 && effectFrames > 0L && effectFrames % loopFrames == 0L) {
                if (releaseAtBoundary) {
                    active = null
                    releaseAtBoundary = false
                    pendingCommand = null
                    loopFrames = 0
                    wet = 0f
                    wetTarget = 0f
                    blendFrames = 0
                } else pendingCommand?.let {
                    active = it
                    pendingCommand = null
                    effectFrames = 0L
                    loopCursor = 0.0
                    // A pending request of a different length recaptures from the ring at once,
                    // without a new activation wait.
                    if (loopFrames != targetFramesFor(it)) {
                        targetLoopFrames = targetFramesFor(it)
                        captureLoop()
                    }
                }
            }
            // Before activation or capture, effectSample below falls back to the dry sample, so
            // ramping wet changes nothing audible.
            val wetActive = active != null && loopFrames > 0 && frameCounter >= activationFrame
            if (wetActive) processEffect(wetFrame)
            // Scratching engages only with enough history, starting 200 ms behind the write head,
            // e.g. 9600 frames at 48000 Hz.
            if (scratch != null && !scratchEngaged && hasScratchHistory()) {
                scratchEngaged = true
                scratchPosition = wrapRing(ringWrite - sampleRate * 0.200)
                scratchRate = 0f
                scratchGain = 0f
            }
            if (scratchEngaged) {
                // One-pole smoothing with factor 0.004 per frame moves rate, gain and blend toward
                // their targets with a time constant of about 250 frames, about 5 ms at 48000 Hz.
                scratchRate += ((scratch ?: 0f) - scratchRate) * 0.004f
                // The scratch voice is muted while the smoothed speed stays within 0.065 of zero,
                // so a held record is silent while the engine stays blended out.
                val targetGain = if (scratch != null && abs(scratchRate) > 0.065f) 1f else 0f
                scratchGain += (targetGain - scratchGain) * 0.004f
                val targetBlend = if (scratch != null) 1f else 0f
                scratchBlend += (targetBlend - scratchBlend) * 0.004f
                // If reading drifts within 32 frames of the write head or more than two seconds
                // behind it, it jumps back to 200 ms behind, so it does not overtake fresh audio.
                val behind = wrapRing(ringWrite - scratchPosition)
                if (behind < 32.0 || behind > sampleRate * 2.0) scratchPosition =
                    wrapRing(ringWrite - sampleRate * 0.200)
            }
            // Scratch reads interpolate linearly between neighbouring ring frames; position 100.25
            // mixes 75% of frame 100 with 25% of frame 101.
            val scratchStart = if (scratchEngaged) scratchPosition.toInt() else 0
            val scratchEnd = (scratchStart + 1) % ringFrames
            val scratchMix = if (scratchEngaged) (scratchPosition - scratchStart).toFloat() else 0f
            repeat(channels) { channel ->
                val dry = if (floatPcm) source.float else source.short / 32768f
                val dryClamped = dry.coerceIn(-1f, 1f)
                ring[ringWrite * channels + channel] = dryClamped
                envelopeAccumulator += abs(dryClamped)
                val effectSample = if (wetActive) wetFrame[channel] else dryClamped
                // While releasing, the loop fades over its last exitFadeFrames frames;
                // effectFrames was already advanced, so (effectFrames - 1) % loopFrames is this
                // frame's place. With 96000 loop frames and 576 fade frames, place 95999 gives a
                // fade of 1/576.
                val grainFade = if(releaseAtBoundary && wetActive && exitFadeFrames > 0)
                    (((loopFrames - ((effectFrames - 1L) % loopFrames)).toFloat() / exitFadeFrames).coerceIn(0f, 1f))
                else 1f
                val effectAmount = wet * grainFade
                // Dry and loop are crossfaded by effectAmount, then that result and the scratch
                // voice by scratchBlend; the final clamp keeps the 16-bit conversion in range.
                val engineSample = dryClamped * (1f - effectAmount) + effectSample * effectAmount
                val scratchSample = if (scratchEngaged) (
                    ring[scratchStart * channels + channel] +
                        (ring[scratchEnd * channels + channel] -
                            ring[scratchStart * channels + channel]) * scratchMix
                    ) * scratchGain else 0f
                val sample = (
                        engineSample * (1f - scratchBlend) + scratchSample * scratchBlend)
                    .coerceIn(-1f, 1f)
                if (floatPcm) result.putFloat(sample)
                else result.putShort((sample * 32767f).toInt().toShort())
            }
            // Average absolute level over 10 ms windows feeds the tempo estimator.
            envelopeSamples += channels
            if (envelopeSamples >= channels * (sampleRate / 100).coerceAtLeast(1)) {
                envelope[envelopeWrite] = envelopeAccumulator / envelopeSamples
                envelopeWrite = (envelopeWrite + 1) % envelope.size
                envelopeCount = (envelopeCount + 1).coerceAtMost(envelope.size)
                envelopeAccumulator = 0f
                envelopeSamples = 0
                if (++analysisFrames >= 800 && analysisFrames - lastTempoAnalysisAt >= 150) {
                    estimateTempo()
                    lastTempoAnalysisAt = analysisFrames.toLong()
                }
            }
            // Advanced only after all channels are written, so the slot at ringWrite is the next
            // to be overwritten.
            ringWrite = (ringWrite + 1) % ringFrames
            if (scratchEngaged) {
                scratchPosition = wrapRing(scratchPosition + scratchRate)
                // The scratch voice disengages only after the caller cleared the speed and the
                // blend has faded below 0.0005.
                if (scratch == null && scratchBlend < 0.0005f) scratchEngaged = false.also {
                    scratchBlend = 0f
                    scratchGain = 0f
                    scratchRate = 0f
                }
            }
            frameCounter++
            if (blendFrames > 0) {
                wet = (wet + blendStep).coerceIn(0f, 1f)
                if (--blendFrames == 0) {
                    wet = wetTarget
                    if (wet == 0f) pendingCommand?.let {
                        pendingCommand = null
                        active = it
                        scheduleActivation(it)
                    }
                }
            }
        }
        processedFrames += frames
        result.flip()
        output = result
        inputBuffer.position(inputBuffer.limit())
    }

    /**
     * Floating modulo mapping any position into 0 until ringFrames, e.g. -10 with 1000 frames
     * gives 990.
     */
    private fun wrapRing(position: Double): Double {
        if (ringFrames <= 0) return 0.0
        val wrapped = position % ringFrames
        return if (wrapped < 0.0) wrapped + ringFrames else wrapped
    }

    /**
     * A null request tears down immediately when nothing plays, otherwise releases at the loop's
     * end. A new generation takes over directly if no loop is captured, or waits as pendingCommand
     * for the next boundary.
     */
    private fun consumeCommand() {
        val request = command.get()
        if (request == null) {
            if (commandPresent) {
                commandPresent = false
                if (active != null && loopFrames > 0) {
                    releaseAtBoundary = true
                    pendingCommand = null
                    exitFadeFrames = (sampleRate * 0.012f).toInt().coerceAtLeast(1)
                } else {
                    active = null
                    pendingCommand = null
                    loopFrames = 0
                    activationFrame = Long.MAX_VALUE
                    wet = 0f
                    wetTarget = 0f
                    blendFrames = 0
                }
            }
            return
        }
        if (request.generation == seenGeneration) return
        commandPresent = true
        seenGeneration = request.generation
        // Clearing releaseAtBoundary lets a new request cancel a release still waiting for the
        // boundary.
        if (active != null && loopFrames > 0) {
            pendingCommand = request
            releaseAtBoundary = false
        } else {
            active = request
            pendingCommand = null
            releaseAtBoundary = false
            loopFrames = 0
            loopCursor = 0.0
            effectFrames = 0L
            scheduleActivation(request)
        }
    }

    /**
     * One bar is four beats: at 48000 Hz and 120 bpm a beat is 24000 frames, so 1 bar gives 96000.
     * The range 2 to ringFrames - 1 keeps the loop within recorded history.
     */
    private fun targetFramesFor(request: Command): Int {
        val beatFrames = sampleRate * 60.0 / request.bpm
        return floor(beatFrames * 4.0 * request.bars).toInt().coerceIn(2, ringFrames - 1)
    }

    /**
     * Activation waits for the next multiple of the loop length after frameCounter: with 96000 and
     * frameCounter 100000 it lands on 192000. The ramp lasts 12 ms, 576 frames at 48000 Hz.
     */
    private fun scheduleActivation(value: Command) {
        targetLoopFrames = targetFramesFor(value)
        loopFrames = 0
        val beat = targetLoopFrames.toLong()
        activationFrame = ((frameCounter / beat) + 1L) * beat
        wetTarget = 1f
        blendFrames = (sampleRate * 0.012f).toInt().coerceAtLeast(1)
        blendStep = (wetTarget - wet) / blendFrames
    }

    /**
     * Copies the newest loopFrames frames from the ring, oldest first, and restarts the wet ramp
     * from zero over 12 ms so the loop fades in.
     */
    private fun captureLoop() {
        val requested = targetLoopFrames.coerceIn(2, ringFrames - 1)
        loopFrames = requested
        loop = FloatArray(loopFrames * channels)
        // Adding ringFrames keeps the start non-negative: write 100, loop 300, ring 1000 gives
        // 800.
        val start = (ringWrite - loopFrames + ringFrames) % ringFrames
        var source = start
        repeat(loopFrames) {
            repeat(channels) { channel ->
                loop[it * channels + channel] = ring[source * channels + channel]
            }
            source = (source + 1) % ringFrames
        }
        loopCursor = 0.0
        wet = 0f
        wetTarget = 1f
        blendFrames = (sampleRate * 0.012f).toInt().coerceAtLeast(1)
        blendStep = 1f / blendFrames
    }

    /**
     * Plays the loop at normal speed from the nearest whole frame, wrapping the cursor;
     * effectFrames counts played frames for boundary checks.
     */
    private fun processEffect(result: FloatArray) {
        val activeLoopFrames = loopFrames.coerceAtLeast(1)
        val index = loopCursor.toInt().coerceIn(0, activeLoopFrames - 1)
        repeat(channels) { result[it] = loop[index * channels + it] }
        loopCursor += 1.0
        if (loopCursor >= activeLoopFrames) loopCursor -= activeLoopFrames
        effectFrames++
    }

    override fun queueEndOfStream() {
        inputEnded = true
    }

    /**
     * Ended only after end of stream and after getOutput has handed out the last buffer.
     */
    override fun isEnded(): Boolean = inputEnded && output === AudioProcessor.EMPTY_BUFFER

    /**
     * Keeps the ring allocation, tempo estimate and envelope, and leaves command set, so a live
     * request is picked up again.
     */
    override fun flush() {
        output = AudioProcessor.EMPTY_BUFFER
        reusableOutput = AudioProcessor.EMPTY_BUFFER
        inputEnded = false
        clearState()
    }

    /**
     * Also forgets the format, so isActive turns false and configure must run before the next
     * queueInput.
     */
    override fun reset() {
        flush()
        inputFormat = AudioProcessor.AudioFormat.NOT_SET
        outputFormat = AudioProcessor.AudioFormat.NOT_SET
        ring = FloatArray(0)
        loop = FloatArray(0)
        channels = 0
        sampleRate = 0
        bytesPerSample = 0
        scratchVelocity.set(null)
        wetFrame = FloatArray(2)
    }

    /**
     * Shared by configure and flush; generation is untouched, so later activate calls keep
     * counting upward.
     */
    private fun clearState() {
        processedFrames = 0L
        ringWrite = 0
        frameCounter = 0L
        active = null
        pendingCommand = null
        releaseAtBoundary = false
        exitFadeFrames = 0
        seenGeneration = -1L
        commandPresent = false
        loopFrames = 0
        targetLoopFrames = 0
        loopCursor = 0.0
        wet = 0f
        wetTarget = 0f
        scratchVelocity.set(null)
        scratchUpdatedAtNs = 0L
        scratchEngaged = false
        scratchPosition = 0.0
        scratchRate = 0f
        scratchBlend = 0f
        scratchGain = 0f
        activationFrame = Long.MAX_VALUE
        blendFrames = 0
        effectFrames = 0L
    }

    // Picks the lag with the strongest normalized autocorrelation of the level envelope.
    private fun estimateTempo() {
        // Needs 8 s of windows. Mean and variance cover the newest validLength windows, windows
        // 500 to 1599 once all 1600 are filled; a flat envelope returns before any lag is scored.
        if (envelopeCount < 800) return
        val maxLag = 150
        val validLength = (envelopeCount - maxLag).coerceAtMost(1100)
        if (validLength < 250) return
        val begin = envelopeCount - validLength
        var mean = 0.0
        for (index in begin until envelopeCount) mean += envelopeSample(index)
        mean /= validLength
        var variance = 0.0
        for (index in begin until envelopeCount) {
            val centered = envelopeSample(index) - mean
            variance += centered * centered
        }
        if (variance < 0.000_001) return
        var bestLag = 0
        var bestScore = 0.0
        // Lags of 27 to 150 windows span 270 ms to 1.5 s; each is scored by the Pearson
        // correlation of the envelope with itself shifted by that lag.
        for (lag in 27..maxLag) {
            val limit = envelopeCount - lag
            var score = 0.0
            var left = 0.0
            var right = 0.0
            for (index in begin until limit) {
                val first = envelopeSample(index) - mean
                val second = envelopeSample(index + lag) - mean
                score += first * second
                left += first * first
                right += second * second
            }
            val normalized = if (left > 0.0 && right > 0.0) score / sqrt(left * right) else 0.0
            if (normalized > bestScore) {
                bestScore = normalized
                bestLag = lag
            }
        }
        if (bestLag <= 0 || bestScore < 0.18) return
        // A lag counts 10 ms windows, so 6000 / lag is beats per minute, e.g. lag 50 gives 120.
        // Octave folding keeps results in 60 to 180: lag 27 gives 222, halved to 111.
        var estimate = (6_000.0 / bestLag).toInt()
        while (estimate < 60) estimate *= 2
        while (estimate > 180) estimate /= 2
        publishAnalyzedTempo(estimate)
    }

    /**
     * Index 0 is the oldest stored window and envelopeCount - 1 the newest, read back from the
     * circular buffer.
     */
    private fun envelopeSample(index: Int) =
        envelope[(envelopeWrite - envelopeCount + index + envelope.size) % envelope.size]

    /**
     * anchorNs records when the estimate was published and is copied into later Commands.
     */
    private fun publishAnalyzedTempo(value: Int, phaseNs: Long = SystemClock.elapsedRealtimeNanos()) {
        if (value in 40 until 221) {
            bpm = value
            anchorNs = phaseNs
        }
    }
}
