/*
 * Streams shared PCM audio to a set of UPnP receivers and tracks each receiver's playback, volume
 * and recovery state. Callers feed audio through publish() into one shared buffer, and each
 * receiver's endpoint reads from that buffer. Each receiver gets an Output with its own
 * single-thread scheduler that opens the stream, then polls once a second. Failed polls lead to a
 * timed reopen, and an Output that runs out of recovery attempts is discarded. State changes reach
 * the changed callback as a map of snapshots, and every call site holds lock while it builds that
 * map.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.os.SystemClock
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

class WifiNativeOutputs(
    private val context: Context, private val rate: Int, bufferMs: Int,
    private val phase: () -> TeraReceiverPhase,
    private val changed: (Map<String, Target>) -> Unit
) : AutoCloseable {

    /**
     * reconnecting mirrors the output's recovering flag, so it stays true from a failure until a
     * poll sees the receiver running again.
     */
    data class Target(val device: WifiUpnp.Device, val playing: Boolean, val volume: Int?, val reconnecting: Boolean)
    data class Metrics(
        val active: Int,
        val bitsPerSecond: Long,
        val bytesSent: Long,
        val blocks: Int,
        val capacity: Int,
        val bytesBuffered: Int,
        val droppedFrames: Long
    ) {
        fun describe(): String =
            "Native Receivers active: $active · total PCM out: $bitsPerSecond bit/s\n" +
                "Shared PCM buffer: $blocks/$capacity blocks · $bytesBuffered bytes\n" +
                "Dropped PCM frames (subscriber overrun): $droppedFrames · sent payload: $bytesSent bytes"
    }

    /**
     * Guards output membership, the changed reports, each output's call queue and the assignment
     * of hub and uri. publish never takes it.
     */
    private val lock = Any()
    private val outputs = ConcurrentHashMap<String, Output>()
    /**
     * Rounds bufferMs up to a whole number of 20 ms units before passing it to the buffer. For
     * example, 250 ms gives (250 + 19) / 20 = 13.
     */
    private val audio = WifiSharedPcmBuffer((bufferMs + 19) / 20)
    private val interruptions = AtomicLong()
    @Volatile private var closed = false
    private var lastBytes = 0L
    private var lastMetricsAt = System.nanoTime()

    fun linkMetrics(): WifiAudioLinkMetrics {
        // Only outputs whose endpoint is currently open contribute. An output that is reopening
        // adds nothing to the accepted and unconfirmed sums.
        val priorities = outputs.values.mapNotNull { it.hub?.audioPriority }
        return WifiAudioLinkMetrics(
            priorities.sumOf { it.accepted() },
            priorities.sumOf { it.unconfirmed() },
            interruptions.get(),
            audio.statistics().droppedFrames,
            null,
            null
        )
    }

    fun add(device: WifiUpnp.Device) {
        synchronized(lock) {
            // Closed instances, non-Tera devices, blank ids and ids already present are ignored,
            // so a second add for the same id changes nothing.
            if (closed || !device.isTeraReceiver || device.id.isBlank() || outputs.containsKey(device.id)) return
            val output = Output(device)
            outputs[device.id] = output
            // Reports before the asynchronous open so listeners see the new target at once, with
            // playing false and no volume.
            report()
            output.worker.execute(output::open)
        }
    }

    fun remove(id: String) {
        synchronized(lock) {
            val output = outputs.remove(id) ?: return
            output.disconnect()
            report()
        }
    }

    fun publish(pcm: ByteArray, count: Int) {
        // Only the shared buffer's monitor is taken here, never the state lock.
        if (closed || outputs.isEmpty()) return
        // closed is checked again inside the monitor because close() may have run after the
        // unlocked check.
        synchronized(audio) {
            if (!closed && phase() == TeraReceiverPhase.STREAM_READY)
                audio.publish(WifiPcmHub.encodeL16(pcm, count))
        }
    }

    fun callChanged(event: TeraReceiverPhase) = synchronized(lock) {
        // Dropping buffered audio at call start keeps receivers from playing audio captured before
        // the call once streaming resumes.
        if (event == TeraReceiverPhase.CALL_START) audio.reset()
        for (output in outputs.values) {
            if (event == TeraReceiverPhase.CALL_START) {
                output.playing = false
                output.hub?.resetClients()
            }
            // Each event is queued per output under lock and forwarded to the receiver by that
            // output's worker.
            output.enqueueCall(event)
        }
        if (event == TeraReceiverPhase.CALL_START) report()
    }

    fun collectMetrics(): Metrics {
        val outputs = outputs.values.toList()
        for (output in outputs) output.hub?.pruneExpiredSubscribers()
        val stats = audio.statistics()
        val now = System.nanoTime()
        val delta = (now - lastMetricsAt).coerceAtLeast(1L)
        // Converts the bytes sent since the last call to bits per second. For example, 176,400
        // bytes over 1,000,000,000 ns gives 1,411,200 bit/s. The local rate is this bit rate, not
        // the constructor's sample rate.
        val rate = ((stats.bytesSent - lastBytes) * 8.0 * 1_000_000_000 / delta).toLong()
        lastBytes = stats.bytesSent
        lastMetricsAt = now
        return Metrics(
            outputs.count { it.playing && (it.hub?.clientCount() ?: 0) > 0 },
            rate, stats.bytesSent, stats.retainedBlocks, stats.capacity,
            stats.retainedBytes, stats.droppedFrames
        )
    }

    fun setVolume(id: String, value: Int): Unit? =
        synchronized(lock) { outputs[id]?.setVolume(value.coerceIn(0, 100)) }

    private fun report() = changed(outputs.mapValues { (_, output) -> output.snapshot() })

    override fun close() = synchronized(lock) {
        // Set before anything is torn down so publish and add stop accepting work.
        closed = true
        audio.reset()
        val current = outputs.values.toList()
        outputs.clear()
        current.forEach(Output::disconnect)
        // Reports an empty map because every output was already cleared.
        report()
    }

    private inner class Output(private var device: WifiUpnp.Device) {
        val worker = Executors.newSingleThreadScheduledExecutor()
        val smart = TeraReceiverSmartControl()
        @Volatile var hub: WifiPcmHub? = null
        @Volatile var playing = false
        @Volatile private var volume: Int? = null
        @Volatile private var disconnected = false
        @Volatile private var requestedVolume: Int? = null
        @Volatile private var recovering = false
        /**
         * uri is the endpoint URL currently in use. lastWorkingUri is the URL from the last
         * successful start, and recovery checks both against what the receiver holds.
         */
        private var uri = ""
        private var lastWorkingUri = ""
        private var polling: ScheduledFuture<*>? = null
        private val recovery = WifiReconnectWindow()
        private val calls = ArrayDeque<TeraReceiverPhase>()
        /**
         * Ensures at most one call-draining task is queued on the worker at a time.
         */
        private var callWorkScheduled = false
        private var errors = 0
        private var nextVolumeRead = 0L
        private var waitingSince: Long? = null

        fun snapshot() = Target(device, playing, volume, recovering)

        private fun readVolume() {
            val rendering = device.rendering ?: return
            val value = runCatching {
                WifiUpnp.soap(rendering, "GetVolume", "InstanceID" to "0", "Channel" to "Master")["CurrentVolume"]
                    ?.toIntOrNull()?.coerceIn(0, 100)
            }.getOrNull() ?: return
            // Reports only when the read value differs from the cached one. Failed reads are
            // dropped silently.
            if (volume != value) synchronized(lock) {
                volume = value
                if (!disconnected) report()
            }
        }

        fun setVolume(value: Int) {
            // Remembered even when no endpoint is open, so open() applies it after the next
            // successful start.
            requestedVolume = value
            if (hub != null && !disconnected) worker.execute { applyVolume(value) }
        }

        private fun applyVolume(value: Int) {
            if (disconnected || hub == null) return
            val rendering = device.rendering ?: return
            runCatching {
                WifiUpnp.soap(rendering, "SetVolume", "InstanceID" to "0",
                    "Channel" to "Master", "DesiredVolume" to value.toString())
                // The cached volume changes only after the SetVolume request returns without
                // throwing.
                synchronized(lock) {
                    volume = value
                    if (!disconnected) report()
                }
            }
        }

        fun open() {
            if (disconnected) return
            // Read once so a single attempt follows one path even if retry() changes the flag
            // meanwhile.
            val recovering = this.recovering
            if (recovering && !recovery.allow(SystemClock.elapsedRealtime())) return discard()
            try {
                val remembered = device
                val candidate = runCatching { WifiUpnp.describe(context, remembered.location) }.getOrNull()
                    ?.takeIf { it.sameReceiver(remembered) }
                // A normal open fails when the remembered location no longer describes the same
                // receiver. During recovery, a discovery pass searches for it instead, and first()
                // throws if none is found, which leads back to retry().
                val upnp = candidate ?: if (recovering) {
                    WifiUpnp.discover(context).first { it.sameReceiver(remembered) }
                } else throw IllegalStateException("Receiver unavailable")
                require(TeraReceiverPairing.ready(context, upnp)) { "Receiver pairing expired" }
                if (recovering) {
                    val current = WifiUpnp.soap(upnp.av, "GetMediaInfo", "InstanceID" to "0")["CurrentURI"]
                        .orEmpty()
                    // If the receiver now holds a non-blank URI other than this output's current
                    // or last working one, the output is discarded rather than replacing that
                    // stream.
                    if (current.isNotBlank() && current != uri && current != lastWorkingUri)
                        return discard()
                    if (!recovery.allow(SystemClock.elapsedRealtime())) return discard()
                }
                device = upnp
                val local = requireNotNull(WifiLanNetwork.choose(context, device.address))
                val endpoint = WifiPcmHub.nativeEndpoint(local.address, device.address, rate, audio)
                synchronized(lock) {
                    // Closes the new endpoint instead of publishing it if the output was
                    // disconnected while it was being built.
                    if (disconnected) return endpoint.close()
                    hub = endpoint
                    uri = endpoint.url()
                }
                WifiUpnp.start(device, uri, endpoint.mime()) { smart.sync(device, uri, phase()) }
                if (disconnected) return
                lastWorkingUri = uri; errors = 0
                // nextVolumeRead = 0 makes the first poll read the volume immediately.
                requestedVolume?.let(::applyVolume); nextVolumeRead = 0L; waitingSince = null
                synchronized(lock) {
                    if (!disconnected)
                        // Polling begins with no delay and then repeats one second after each run
                        // finishes. recovering is cleared later, when a poll sees the receiver
                        // running.
                        polling = worker.scheduleWithFixedDelay(::poll, 0L, 1L, TimeUnit.SECONDS)
                }
            } catch (e: Exception) {
                retry()
            }
        }

        private fun WifiUpnp.Device.sameReceiver(local: WifiUpnp.Device) =
            isTeraReceiver && id == local.id && fingerprint == local.fingerprint

        private fun retry() {
            synchronized(lock) {
                if (disconnected) return
                polling?.cancel(false); polling = null; hub?.close(); hub = null; calls.clear()
                // Once the recovery window refuses another attempt, the output is removed instead
                // of rescheduled.
                if (!recovery.allow(SystemClock.elapsedRealtime())) return discard()
                // Counts one interruption per recovery episode, not one per failed attempt.
                if (!recovering) interruptions.incrementAndGet()
                recovering = true; playing = false; volume = null; report()
                worker.schedule(::open, 2, TimeUnit.SECONDS)
            }
        }

        fun enqueueCall(event: TeraReceiverPhase) {
            // Consecutive duplicate events collapse into one. A backlog of 16 events discards the
            // output.
            if (calls.peekLast() == event) return
            if (calls.size >= 16) return discard()
            calls.addLast(event)
            scheduleCalls()
        }

        private fun scheduleCalls() {
            if (hub == null || callWorkScheduled || disconnected) return
            callWorkScheduled = true
            worker.execute {
                poll()
                synchronized(lock) {
                    callWorkScheduled = false
                    // Draining continues only while the last poll succeeded, so a failing receiver
                    // is not hammered with queued events.
                    if (!disconnected && hub != null && errors == 0 && calls.isNotEmpty())
                        scheduleCalls()
                }
            }
        }

        private fun poll() {
            if (disconnected || hub == null) return
            if (recovering && !recovery.allow(SystemClock.elapsedRealtime())) return discard()
            try {
                while (!disconnected) {
                    val call = synchronized(lock) { calls.peekFirst() } ?: break
                    // The event is removed only after sync returns. If sync throws, the event
                    // stays at the head and the next poll retries it, unless retry() clears the
                    // queue first.
                    smart.sync(device, uri, call); synchronized(lock) { calls.removeFirst() }
                }
                if (disconnected) return
                val smartState = smart.sync(device, uri, phase())
                // A non-null smart state decides directly. Without one, a call in progress counts
                // as not running, and otherwise the transport state must be PLAYING.
                val running = smartState?.let { it == "TERAPHON_ACTIVE" }
                    ?: if (phase() == TeraReceiverPhase.CALL_START) false else
                        WifiUpnp.soap(device.av, "GetTransportInfo", "InstanceID" to "0")["CurrentTransportState"] ==
                            "PLAYING"
                val now = SystemClock.elapsedRealtime()
                val lostReceiverStream = phase() == TeraReceiverPhase.STREAM_READY &&
                    (smartState == "RECOVERY" ||
                        (smartState == "WAITING_FOR_STREAM"))
                // Keeps the time the stream was first seen as lost. check() then throws once that
                // lasts 15,000 ms, which counts as a poll error.
                waitingSince = if (lostReceiverStream) waitingSince ?: now else null
                check(!lostReceiverStream || now - waitingSince!! < 15_000) { "Receiver stopped receiving audio" }
                errors = 0
                // Also reports when running is seen during recovery, which clears recovering and
                // resets the window.
                if (playing != running || running && recovering) synchronized(lock) {
                    playing = running; if (running) { recovery.reset(); recovering = false }
                    if (!disconnected) report()
                }
                if (now >= nextVolumeRead && !disconnected) {
                    nextVolumeRead = now + 4_000
                    readVolume()
                }
            } catch (e: Exception) {
                synchronized(lock) { playing = false; if (!disconnected) report() }
                // Two consecutive failed polls trigger retry(). For example, a failure at one poll
                // sets errors to 1, and a second failure a second later sets it to 2 and retries.
                if (++errors >= 2) retry()
            }
        }

        private fun discard() {
            synchronized(lock) {
                // Two-argument remove acts only if the map still holds this very instance, so a
                // newer output for the same id is untouched and discard runs its teardown at most
                // once.
                if (outputs.remove(device.id, this)) {
                    disconnect(); report()
                }
            }
        }

        fun disconnect() {
            // Set first so tasks already running on the worker bail out at their next check.
            disconnected = true
            polling?.cancel(false)
            hub?.close()
            // Tasks submitted before shutdown() still run, so this Stop request is sent. It is
            // skipped unless the receiver still holds this output's URI.
            worker.execute {
                if (uri.isNotEmpty()) runCatching {
                    val current = WifiUpnp.soap(device.av, "GetMediaInfo", "InstanceID" to "0")["CurrentURI"]
                    if (current == uri)
                        WifiUpnp.soap(device.av, "Stop", "InstanceID" to "0")
                }
            }
            worker.shutdown()
        }
    }
}
