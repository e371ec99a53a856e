/*
 * Loops a PCM asset through a streaming AudioTrack on a daemon thread with audio priority. start
 * and stop toggle playback. Each started loop gets a token from the generation counter, and stop
 * bumps that counter, so a worker that is still winding down stops writing and cannot clear the
 * running flag of a newer loop. The track starts muted, and its volume then follows the callback
 * registered with WifiLocalMonitor until cleanup.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import kotlin.math.pow

class TransitionMetronome(private val context: Context) {
    @Volatile private var activeTrack: AudioTrack? = null
    @Volatile private var worker: Thread? = null
    private val running = AtomicBoolean(false)
    private val generation = AtomicInteger(0)

    // -16.5 dB gain, further scaled by 0.35, applied to the PCM loop.
    private val baseVolume = (10.0.pow(-16.5 / 20.0) * 0.35).toFloat()

    /**
     * This does nothing while running. A stop followed by a start gets a fresh token even if the
     * old thread has not exited yet.
     */
    @Synchronized fun start() {
        if (running.get()) return
        running.set(true)
        val token = generation.incrementAndGet()
        worker = Thread({ playLoop(token) }, "BrakeMonster-TransitionClick").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * This does not wait for the thread. Muting activeTrack silences output at once, while the
     * worker finishes its current write and releases the track itself.
     */
    @Synchronized fun stop() {
        running.set(false)
        generation.incrementAndGet()
        worker?.interrupt()
        runCatching { activeTrack?.setVolume(0f) }
        worker = null
    }

    private fun playLoop(token: Int) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        // getMinBufferSize returns a negative error code on failure, which coerceAtLeast also
        // turns into 4096.
        val minimumBytes = AudioTrack.getMinBufferSize(
            22050,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        ).coerceAtLeast(4096)
        val track = try {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(22050)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build())
                .setBufferSizeInBytes(minimumBytes)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        } catch (e: Exception) {
            // Clearing the flag lets a later start try again.
            running.set(false)
            return
        }
        // Volume only switches between full scale and mute, because the attenuation is already
        // applied to the samples.
        val setWifiAware: (Boolean) -> Unit = { enabled -> runCatching { track.setVolume(if (enabled) 1f else 0f) } }
        try {
            track.setVolume(0f)
            activeTrack = track
            val chunk = context.assets.open("monster_sticks_1bar_120bpm.pcm").use { it.readBytes() }
            val samples = ShortArray(chunk.size / 2)
            for (i in samples.indices) {
                // This decodes 16-bit little-endian PCM. The low byte is masked to avoid sign
                // extension, so bytes 0x34 and 0x12 give 0x1234. An odd trailing byte is dropped
                // by the size / 2 above.
                val value = ((chunk[i * 2].toInt() and 0xff) or (chunk[i * 2 + 1].toInt() shl 8)).toShort()
                samples[i] = (value * baseVolume).toInt().toShort()
            }
            // Reading the asset can be slow, so this checks again whether stop or a newer start
            // happened in the meantime.
            if (!running.get() || generation.get() != token) return
            track.play()
            WifiLocalMonitor.register(setWifiAware)
            while (running.get() && generation.get() == token && !Thread.currentThread().isInterrupted) {
                var written = 0
                while (running.get() && !Thread.currentThread().isInterrupted && written < samples.size) {
                    // Writes go in blocks of at most 256 samples, so the running flag and the
                    // interrupt are checked between blocking writes.
                    val count = track.write(samples, written, min(256, samples.size - written), AudioTrack.WRITE_BLOCKING)
                    if (count <= 0) {
                        // A zero or error count ends playback. The running flag is cleared only
                        // while this loop's token is still current.
                        synchronized(this) { if (generation.get() == token) running.set(false) }
                        return
                    }
                    written += count
                }
            }
        } catch (e: Exception) {
            // Playback failures end the loop quietly; cleanup follows.
        } finally {
            // Cleanup runs on every exit path. activeTrack is cleared only if it still points to
            // this loop's track.
            WifiLocalMonitor.unregister(setWifiAware)
            runCatching { track.setVolume(0f); track.pause(); track.flush(); track.release() }
            if (activeTrack === track) activeTrack = null
        }
    }
}
