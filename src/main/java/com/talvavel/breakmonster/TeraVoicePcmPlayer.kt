/*
 * Plays a 16-bit PCM WAV file through a streaming AudioTrack, passing every sample through a
 * TeraVoiceDsp effect chain and writing stereo output. play parses the header with readWav and
 * builds the track and the DSP. It then streams the data in 512-frame blocks, waits for playback
 * to catch up, calls onSpeechEnd, and renders a fading silent tail so effects can decay.
 * updateSpeechRate, updateControls and cancel reach a running session through the volatile track
 * and runningDsp fields and the stopped flag. play resets stopped on entry, so a cancel made
 * before play does not affect it.
 */
package com.talvavel.breakmonster

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.PlaybackParams
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class TeraVoicePcmPlayer {
    @Volatile private var track: AudioTrack? = null
    @Volatile private var runningDsp: TeraVoiceDsp? = null
    /**
     * Rate the TTS engine already applied when it synthesized the file; playback speed is set
     * relative to this rate.
     */
    @Volatile private var synthesizedRate = 1f
    /**
     * Kept even when there is no track, so play can apply it once its track starts.
     */
    @Volatile private var requestedRate = 1f
    /**
     * Set by cancel and checked by every loop in play, which ends writing, waiting and the tail
     * early.
     */
    private val stopped = AtomicBoolean(false)
    /**
     * Latest normalized settings; play reads them to build its DSP and to size the tail.
     */
    private val controls = AtomicReference(TeraVoiceLiveConfig())

    fun updateSpeechRate(value: Float) {
        requestedRate = normalizeTeraSpeechRate(value)
        val current = track ?: return
        // Only the ratio of the wanted rate to the synthesized rate is applied. Wanted 1.5 over
        // synthesized 1.0 plays at 1.5x. Wanted 2 over synthesized 0.5 gives 4, which is clamped
        // to 2x. Pitch stays at 1, so the voice is not shifted.
        val adjustedRate = requestedRate / synthesizedRate
        // Setting playback params can throw; the failure is swallowed and the previous speed
        // remains.
        runCatching {
            current.playbackParams = PlaybackParams()
                .setSpeed(adjustedRate.coerceIn(0.5f, 2f))
                .setPitch(1f)
                .setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_DEFAULT)
        }
    }

    fun updateControls(value: TeraVoiceLiveConfig) {
        val normalized = value.normalized()
        controls.set(normalized)
        // A running session picks up the change at once; otherwise it takes effect at the next
        // play.
        runningDsp?.updateConfig(normalized)
    }

    fun cancel() {
        stopped.set(true)
        // Pause and flush drop audio that is already queued. play's loops then see the flag and
        // reach its finally block, which stops and releases the track.
        runCatching { track?.pause() }
        runCatching { track?.flush() }
    }

    private data class WavHeader(
        val rate: Int,
        val channels: Int,
        val dataOffset: Long,
        val byteCount: Long
    )

    // WAV fields are little-endian.
    private fun RandomAccessFile.u16(): Int = java.lang.Short.reverseBytes(readShort()).toUShort().toInt()

    /**
     * RandomAccessFile reads big-endian, so the bytes are reversed and the value is widened to
     * Long as unsigned.
     */
    private fun RandomAccessFile.u32(): Long = java.lang.Integer.reverseBytes(readInt()).toUInt().toLong()

    private fun RandomAccessFile.readWav(): WavHeader {
        val tag = ByteArray(4)
        readFully(tag)
        require(String(tag, Charsets.US_ASCII) == "RIFF") { "Not RIFF WAV" }
        /**
         * Skips the RIFF size field; chunk bounds are checked against the real file length
         * instead.
         */
        u32()
        readFully(tag)
        require(String(tag, Charsets.US_ASCII) == "WAVE") { "Not WAV" }
        var channels = 0
        var rate = 0
        var bits = 0
        var format = 0
        var dataOffset = -1L
        var byteCount = 0L
        /**
         * Walks the chunks by their 8-byte header of tag and size, and skips any tag it does not
         * handle.
         */
        while (filePointer + 8 <= length()) {
            readFully(tag)
            val size = u32()
            val body = filePointer
            when (String(tag, Charsets.US_ASCII)) {
                "fmt " -> {
                    // Only the fields up to bits per sample are read; the byte rate and block
                    // align are read and discarded.
                    require(size >= 16 && size <= 4096)
                    format = u16()
                    channels = u16()
                    rate = u32().toInt()
                    u32()
                    u16()
                    bits = u16()
                }
                "data" -> {
                    // The data size is clamped to what the file holds, so a header that overstates
                    // it does not lead to reads past the end.
                    byteCount = minOf(size, length() - body)
                    dataOffset = body
                }
            }
            // Stops once both fmt and data are seen; play seeks to dataOffset itself afterwards.
            if (dataOffset >= 0 && rate > 0) break
            // Chunks are padded to an even length, so an odd size such as 17 advances 18 bytes.
            val next = body + size + (size and 1L)
            require(next <= length()) { "Truncated WAV chunk" }
            seek(next)
        }
        require(
            format == 1 &&
                bits == 16 &&
                channels in 1..2 &&
                rate in 8_000..48_000 &&
                dataOffset >= 0 &&
                byteCount > 0
        ) { "TTS PCM WAV 16-bit mono/stereo required" }
        /**
         * Drops a trailing partial frame. With stereo and 1003 data bytes, 1000 are kept, so every
         * block that play reads holds whole frames.
         */
        val usable = byteCount - (byteCount % (channels * 2L))
        return WavHeader(rate, channels, dataOffset, usable)
    }

    fun play(
        file: File,
        baseSpeechRate: Float,
        onSpeechEnd: () -> Unit
    ) {
        // Recorded before playback starts so updateSpeechRate can compute the relative speed.
        synthesizedRate = normalizeTeraSpeechRate(baseSpeechRate)
        stopped.set(false)
        RandomAccessFile(file, "r").use { source ->
            val header = source.readWav()
            // Output is stereo whatever the file's channel count; render copies mono input into
            // both channels.
            val minimum = AudioTrack.getMinBufferSize(
                header.rate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            // getMinBufferSize returns a negative error code for an unsupported rate or format.
            require(minimum > 0) { "AudioTrack format unavailable" }
            // The buffer is twice the minimum, but never below 4096 bytes.
            val player = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(header.rate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .build()
                )
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(maxOf(minimum * 2, 4096))
                .build()
            track = player
            // WifiLocalMonitor calls this with a flag: false mutes the track and true restores
            // full volume. It is unregistered in finally.
            val localMonitorSink: (Boolean) -> Unit = { active ->
                runCatching { player.setVolume(if (active) 1f else 0f) }
            }
            WifiLocalMonitor.register(localMonitorSink)
            try {
                require(player.state == AudioTrack.STATE_INITIALIZED) { "AudioTrack initialization failed" }
            val config = controls.get()
            val dsp = TeraVoiceDsp(
                sampleRate = header.rate,
                channels = 2,
                requested = config.effects,
                initialVolume = config.volume,
                initialBpm = config.bpm
            )
            runningDsp = dsp
            // Applies the config again to catch any update made between reading controls and
            // publishing runningDsp.
            dsp.updateConfig(controls.get())
            val bytesPerFrame = header.channels * 2
            // Input holds 512 frames of channels*2 bytes each and output holds 512 stereo frames,
            // so one read always fits one render.
            val input = ByteArray(header.channels * 1024)
            val output = ShortArray(1024)
            val frames = FloatArray(2)
            var remaining = header.byteCount
            source.seek(header.dataOffset)
            player.play()
            // Applies the pending rate now that the track exists and is playing.
            updateSpeechRate(requestedRate)
            var writtenFrames = 0L

            // Silent frames let the effect chain ring out after the speech ends.
            fun render(frameCount: Int, silent: Boolean, fadeRatio: Float = 1f) {
                for (frame in 0 until frameCount) {
                    for (channel in 0 until 2) {
                        // For mono input, channel 1 reads channel 0.
                        val sourceChannel = channel.coerceAtMost(header.channels - 1)
                        val offset = frame * bytesPerFrame + sourceChannel * 2
                        // Builds a little-endian signed 16-bit sample; toShort restores the sign,
                        // and dividing by 32768 maps it into -1..1.
                        val raw = if (silent) {
                            0
                        } else {
                            (
                                (input[offset].toInt() and 0xff) or
                                    (input[offset + 1].toInt() shl 8)
                            ).toShort().toInt()
                        }
                        frames[channel] = raw / 32768f
                    }
                    val wet = dsp.process(frames, fadeRatio)
                    for (channel in 0 until 2) {
                        // DSP output is clamped before it is scaled by 32767, so overflowing
                        // values do not wrap around.
                        output[frame * 2 + channel] =
                            (wet[channel].coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt()
                                .toShort()
                    }
                }
                var offset = 0
                val total = frameCount * 2
                // A blocking write may accept fewer shorts than asked. The loop resumes from
                // offset until everything is queued or cancel sets the flag.
                while (offset < total && !stopped.get()) {
                    val written = player.write(output, offset, total - offset, AudioTrack.WRITE_BLOCKING)
                    if (written <= 0) error("AudioTrack write failed: $written")
                    offset += written
                }
                // offset counts shorts, two per stereo frame, so this adds the frames actually
                // queued; the wait loops compare this total with the playback head.
                writtenFrames += offset / 2
            }

            while (remaining > 0 && !stopped.get()) {
                val requestedBytes = minOf(remaining, input.size.toLong()).toInt()
                source.readFully(input, 0, requestedBytes)
                render(requestedBytes / bytesPerFrame, silent = false)
                remaining -= requestedBytes.toLong()
            }
            // Waits until the head is within a fortieth of a second of the written frames, polling
            // every 20 ms. At 24000 Hz that margin is 600 frames.
            while (
                !stopped.get() &&
                player.playbackHeadPosition.toLong() + header.rate / 40L < writtenFrames
            ) {
                Thread.sleep(20)
            }
            // Fires before the tail is rendered, so callers learn the speech is over while effects
            // are still decaying; it is skipped after cancel.
            if (!stopped.get()) onSpeechEnd()
            val tailSeconds = voiceTailSeconds(controls.get().effects)
            if (tailSeconds > 0) {
                // The tail is rendered in 512-frame blocks of silence, and fadeRatio falls
                // linearly toward 0. With 48000 tail frames, the first block gets 1 and the last,
                // at 384 remaining frames, gets 0.008.
                val totalTailFrames = tailSeconds * header.rate
                var remainingFrames = totalTailFrames
                while (remainingFrames > 0 && !stopped.get()) {
                    val requestedFrames = minOf(remainingFrames, 512)
                    render(
                        requestedFrames,
                        silent = true,
                        fadeRatio = (remainingFrames.toFloat() / totalTailFrames)
                            .coerceIn(0f, 1f)
                    )
                    remainingFrames -= requestedFrames
                }
            }
            // Lets the tail play out to within 50 frames of the written total before the track is
            // stopped.
            while (
                !stopped.get() &&
                player.playbackHeadPosition.toLong() + 50L < writtenFrames
            ) {
                Thread.sleep(20)
            }
            } finally {
                WifiLocalMonitor.unregister(localMonitorSink)
                // Cleared first, so updateControls no longer reaches this DSP.
                runningDsp = null
                runCatching { player.stop() }
                runCatching { player.release() }
                // The identity check keeps a track set by a later play session from being cleared.
                if (track === player) track = null
            }
        }
    }
}
