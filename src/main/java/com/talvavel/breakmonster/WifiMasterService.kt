/*
 * Streams this app's own playback audio, captured through a media projection, to one LAN receiver
 * or to a set of native outputs. onStartCommand goes to the foreground and then, on the
 * single-thread control executor, resolves the receiver and picks one transport: native outputs,
 * RTP, HLS with AAC, an AAC radio hub or a PCM HTTP hub. It then starts a capture thread that
 * scales each PCM block and hands it to that transport. A fixed-delay monitor task polls the
 * receiver, drives reconnection and publishes state through update(), which drops writes once the
 * shared session epoch no longer owns this instance. onDestroy stops everything.
 */
package com.talvavel.breakmonster

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WifiMasterService : Service() {
    private val popupEvents = WifiCastPopupEvents()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Receiver setup, monitoring, recovery and receiver commands all run on this one thread, so
     * device, peer, adapter, lastBytes, healthyAt and the vendor and Cast timers change in
     * submission order without locks. After shutdown in onDestroy, execute throws, so callers that
     * can race teardown wrap it in runCatching.
     */
    private val control: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private var projection: MediaProjection? = null
    private var recorder: AudioRecord? = null
    private var captureThread: Thread? = null
    @Volatile private var hub: WifiPcmHub? = null
    @Volatile private var hls: WifiHlsHub? = null
    /**
     * Nulled by startTransport before the old encoder is closed, so the capture thread stops
     * offering blocks to an encoder that is shutting down.
     */
    @Volatile private var encoder: WifiAacEncoder? = null
    private var device: WifiUpnp.Device? = null
    private var wake: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Set first thing in onDestroy. The capture loop, scheduled tasks and callbacks read it to
     * stop work, and to keep capture errors caused by teardown from being reported as failures.
     */
    @Volatile private var closing = false
    /**
     * Capture sample rate in Hz, only ever 48000 or 44100. The RTP, native, radio-mode and vendor
     * paths force 44100 before the AudioRecord is built.
     */
    private var rate = 48000
    /**
     * Buffer length in ms handed to the PCM hubs and native outputs, clamped to 100..1000 in
     * onStartCommand.
     */
    private var bufferMs = 250
    /**
     * Set by the pause command. While it is true, monitor() skips polling unless smartPcm is on.
     */
    private var paused = false
    private var peer: InetAddress? = null
    private var rtpPort = 5004
    private var rtp: WifiRtpL16? = null
    private var rtpMode = false
    private var nativeMode = false
    @Volatile private var nativeOutputs: WifiNativeOutputs? = null
    /**
     * Token taken from sessionEpoch in onCreate. update(), onDestroy, the evidence callback and
     * the Cast and preset predicates check sessionEpoch.owns(sessionToken) before they touch the
     * shared companion state.
     */
    private var sessionToken = 0L
    private var adapter: WifiNetworkAdapter? = null
    /**
     * Elapsed-realtime gate for monitorVendor: no AAC fallback or reconnection step runs before
     * this time.
     */
    private var vendorCheckAt = 0L
    /**
     * True while monitorVendor sees the receiver playing our URI with growing bytes. It is cleared
     * after 9 s without progress or on a new start command.
     */
    private var vendorConfirmed = false
    /**
     * Time of the last vendor start command. Escalation waits at least 20 s after it.
     */
    private var vendorRequestedAt = 0L
    /**
     * Stays true once playback was confirmed, so a later foreign URI counts as a source switch and
     * AAC fallback is no longer tried.
     */
    private var vendorHasPlayed = false
    private var vendorReportedRds = false
    /**
     * Last ICY counters logged by reportIcy, so a trace line is written only when either counter
     * changes.
     */
    private var reportedIcyRequests = 0L
    private var reportedIcyTitles = 0L
    /**
     * Largest absolute sample in the last captured block before gain, 0..32768, written by the
     * capture thread and shown as the peak for AAC radio.
     */
    @Volatile private var capturePeak = 0
    @Volatile private var diagnostic: WifiDiagnosticCapture? = null
    private var castMode = false
    private var np30RadioMode = false
    private var cambridgeDelivery = false
    private var cambridgeHadAudio = false
    private var cambridgeRequestedAt = 0L
    private var cambridgeRediscoverAt = 0L
    /**
     * Retry action returned by the legacy preset adapter. monitor() consumes it at most once, when
     * a REQUESTED preset has produced no client and no bytes after 18 s.
     */
    private var cambridgeRetry: (() -> WifiCambridgePresets.Result)? = null
    /**
     * Set by startCallMonitoring. The capture loop then passes every block through callAudio, and
     * monitor() syncs the receiver through smartControl.
     */
    @Volatile private var smartPcm = false
    private var useL16 = false
    @Volatile private var radioAac = false
    private var cambridgePcmRds = false
    /**
     * WAV MIME type chosen to match what the receiver advertises at the capture rate, either
     * audio/wav or audio/x-wav.
     */
    private var wavMime = "audio/wav"
    /**
     * Last message passed to fail(). onDestroy makes it the final status and keeps the popup
     * notice only when it is set and the stop was not deliberate.
     */
    @Volatile private var terminalMessage: String? = null
    /**
     * Set once a user disconnect or task removal asks to stop. The popup helpers then leave the
     * notice untouched, and update() never asks to mute the local monitor again.
     */
    @Volatile private var deliberateStop = false
    /**
     * Last mute decision posted by update(), so the main-thread toggle is posted only when the
     * decision changes.
     */
    private var localMuteRequested = false
    /**
     * Separate reconnection windows for the receiver paths and the Cast path. When allow() returns
     * false the session fails with a 3 min message, and inProgress is what keeps
     * networkInterruptions at one count per episode.
     */
    private val receiverRecovery = WifiReconnectWindow()
    private val castRecovery = WifiReconnectWindow()
    /**
     * After a Cast reload, monitorCast ignores all status until this time so that the receiver can
     * settle.
     */
    private var castRecoverySettlesAt = 0L
    /**
     * Spaces Cast route reselection attempts at least 8 s apart.
     */
    private var castReselectAt = 0L
    /**
     * Percentage 0..100 that the capture thread multiplies into the PCM gain. It is used when the
     * receiver offers no usable volume control.
     */
    @Volatile private var softwareDeviceVolume = 100
    /**
     * Once the Cast path falls back to software volume this stays true for the session, so the
     * receiver volume shown is never used again.
     */
    @Volatile private var useSoftwareCastVolume = false
    /**
     * Tracks whether the owned Cast media is paused or the user asked to pause. Recovery then
     * neither restarts the origin on a network change nor autoplays after a reload.
     */
    @Volatile private var castPausedForRecovery = false
    /**
     * Keeps at most one Cast status snapshot in flight. It is cleared on the control thread before
     * monitorCast runs, or at once if execute is rejected.
     */
    @Volatile private var statusPending = false
    /**
     * Byte count seen by the previous poll. Progress means the current count is larger.
     */
    private var lastBytes = 0L
    /**
     * Last time progress or a healthy report was seen. The DLNA path treats 15 s past it as an
     * interruption.
     */
    private var healthyAt = 0L
    /**
     * Time of the last Cast reload or Cast network restart, null until one happens. Both are
     * throttled by CAST_RECOVERY_COOLDOWN_MS.
     */
    private var castRecoveryAt: Long? = null
    /**
     * URL handed to the receiver. Monitors compare it with the receiver's reported URI to detect
     * another source, and it is empty until a transport starts.
     */
    private var currentUrl = ""
    private var useHls = false
    private val smartControl = TeraReceiverSmartControl()
    private val callAudio = TeraCallAudioGate()
    private var callMonitor: TeraMobileCallMonitor? = null
    private val castPlaybackWatchdog = WifiCastPlaybackWatchdog()
    /**
     * Holds the last 80 trace lines, guarded by its own monitor, and is dumped into diagnostics,
     * evidence and the final report.
     */
    private val sessionEvents = ArrayDeque<String>()
    /**
     * Label read by phase(). The setup labels listed there take priority over every later pipeline
     * check.
     */
    @Volatile private var setupPhase = "RECEIVER_RESOLVE"
    /**
     * Stereo frames read so far. One frame is 4 bytes.
     */
    private val capturedFrames = AtomicLong()
    /**
     * Count of captured blocks with at least one non-zero sample. update() passes whether it is
     * above zero into the local mute decision.
     */
    private val nonzeroBlocks = AtomicLong()
    /**
     * Recovery episodes, raised only when a reconnection window is not already in progress, so a
     * long outage counts once.
     */
    private val networkInterruptions = AtomicLong()

    /**
     * The flag is set inside the update transform, so it changes under the state lock together
     * with clearing the popup notice. If this instance no longer owns the session or is already
     * closing, the transform does not run and the flag stays unset.
     */
    private fun markIntentionalStop() {
        update { state ->
            deliberateStop = true
            state.copy(popupNotice = null)
        }
    }

    /**
     * Each popup helper asks popupEvents for a notice stamped with elapsedRealtime and keeps the
     * state unchanged after a deliberate stop, so a user disconnect never ends with a call,
     * playing or trouble notice.
     */
    private fun popupCall(active: Boolean) {
        update { state ->
            if (deliberateStop) state else state.copy(
                popupNotice = popupEvents.call(active, SystemClock.elapsedRealtime())
            )
        }
    }

    private fun popupPlaying(paused: Boolean) {
        update { state ->
            if (deliberateStop) state else state.copy(
                popupNotice = popupEvents.playing(paused, SystemClock.elapsedRealtime())
            )
        }
    }

    /**
     * terminal = true is passed only by fail(), which marks the notice as the one that survives
     * into the final state in onDestroy.
     */
    private fun popupTrouble(terminal: Boolean = false) {
        update { state ->
            if (deliberateStop) state else state.copy(
                popupNotice = popupEvents.trouble(terminal, SystemClock.elapsedRealtime())
            )
        }
    }

    /**
     * Native outputs report their own metrics. Otherwise accepted and unconfirmed counts come from
     * the first origin present, in the order PCM hub, HLS hub, RTP sender. Absent counters become
     * 0, and the slow-client and failed-request fields become null when their origin is missing.
     */
    private fun networkMetrics(): WifiAudioLinkMetrics {
        nativeOutputs?.let { return it.linkMetrics() }
        val pcm = hub
        val stream = hls
        val selected = pcm?.audioPriority ?: stream?.audioPriority ?: rtp?.audioPriority
        return WifiAudioLinkMetrics(
            selected?.accepted() ?: 0L,
            selected?.unconfirmed() ?: 0L,
            networkInterruptions.get(),
            null,
            pcm?.slowClients?.get(),
            stream?.failedRequests?.get()
        )
    }

    /**
     * Turns on smartPcm and registers a call listener. On each change the listener updates the
     * call gate, shows a popup unless closing, tells native outputs, and then on the control
     * thread syncs the receiver and, at call start, drops PCM hub clients. refresh() runs once
     * right after construction.
     */
    private fun startCallMonitoring() {
        smartPcm = true
        callMonitor = TeraMobileCallMonitor(this) { active ->
            callAudio.call(active, SystemClock.elapsedRealtime())
            if (!closing) popupCall(active)
            nativeOutputs?.callChanged(
                if (active) TeraReceiverPhase.CALL_START else TeraReceiverPhase.CALL_END
            )
            // runCatching absorbs the rejection thrown by execute once onDestroy has shut the
            // executor down.
            if (!closing) runCatching {
                control.execute {
                    // An empty currentUrl means no transport has started yet, so there is nothing
                    // to sync.
                    if (closing || currentUrl.isEmpty()) return@execute
                    device?.let { receiver -> runCatching {
                        smartControl.sync(receiver, currentUrl, callAudio.phase)
                    } }
                    if (callAudio.phase == TeraReceiverPhase.CALL_START) hub?.resetClients()
                }
            }
        }.also { monitor: TeraMobileCallMonitor -> monitor.refresh() }
    }

    /**
     * Keeps at most 80 lines by dropping the oldest before appending. Each line is prefixed with
     * the elapsedRealtime value, for example "12345 ms CAPTURE_START …", and also goes to logcat
     * at info level.
     */
    private fun trace(message: String) {
        synchronized(sessionEvents) {
            if (sessionEvents.size >= 80) sessionEvents.removeFirst()
            sessionEvents.addLast("${SystemClock.elapsedRealtime()} ms $message")
        }
        Log.i("TERAPHON_WIFI", message)
    }

    private fun eventLog() = synchronized(sessionEvents) { sessionEvents.joinToString("\n") }

    // Publishes the new state for the owning session and mutes the local monitor while the receiver plays.
    private fun update(transform: (WifiMasterState) -> WifiMasterState) {
        // The companion StateFlow is the lock shared by every writer across threads and service
        // instances. The transform runs inside it, so transforms must not block.
        synchronized(mutable) {
            // Writes from a stale session or during teardown are dropped, together with any side
            // effect placed inside the transform.
            if (sessionEpoch.owns(sessionToken) && !closing) {
                val next = transform(mutable.value)
                mutable.value = next
                // Mute is derived from the new state and from whether any non-zero audio has been
                // captured. While closing or after a deliberate stop it is always false, so the
                // local monitor is turned back on.
                val mute = !closing && !deliberateStop &&
                    next.shouldMuteLocalMonitor(nonzeroBlocks.get() > 0L)
                if (localMuteRequested != mute) {
                    localMuteRequested = mute
                    // The toggle must run on the main thread, so it is posted while the decision
                    // is recorded at once in localMuteRequested.
                    main.post {
                        // Rechecked when the post runs, because a later update or teardown may
                        // have changed the decision. A stale post is dropped, and a mute post is
                        // dropped once closing, while an unmute post still applies.
                        val apply = synchronized(mutable) {
                            sessionEpoch.owns(sessionToken) && localMuteRequested == mute &&
                                (!mute || !closing && !deliberateStop)
                        }
                        if (apply) WifiLocalMonitor.setEnabled(!mute)
                    }
                }
            }
        }
    }

    /**
     * Returns the first unmet step of the pipeline as a diagnostic label. Listed setup phases come
     * first, then Cast rejection and errors, then counters still at zero from capture through
     * encoder, HLS segment and the three HTTP request kinds. A null encoder or origin makes those
     * comparisons false, so a PCM session that has captured frames falls through and ends as
     * RECEIVER_WAIT_PLAYING unless the Cast state reports playing.
     */
    private fun phase(): String {
        val origin = hls
        val cast = WifiCastController.state.value
        return when {
            setupPhase in setOf(
                "RECEIVER_RESOLVE", "CAPTURE_SETUP", "AAC_INITIALIZING", "CAPTURE_STARTING",
                "CAPTURE_REVOKED", "CAPTURE_READ_ERROR", "AAC_ENCODER_ERROR"
            ) -> setupPhase
            cast.loadAccepted == false -> "CAST_LOAD_REJECTED"
            cast.error != null -> "CAST_MEDIA_ERROR"
            capturedFrames.get() == 0L -> "CAPTURE_NO_FRAMES"
            encoder?.outputFrames?.get() == 0L -> "AAC_WAIT_OUTPUT"
            origin?.generatedSegments?.get() == 0L -> "HLS_WAIT_SEGMENT"
            origin?.manifestRequests?.get() == 0L -> "HTTP_WAIT_MANIFEST"
            origin?.initRequests?.get() == 0L -> "HTTP_WAIT_INIT"
            origin?.segmentRequests?.get() == 0L -> "HTTP_WAIT_MEDIA"
            WifiCastController.state.value.error != null -> "CAST_MEDIA_ERROR"
            WifiCastController.state.value.playing -> "RECEIVER_PLAYING_AUDIBLE_UNVERIFIED"
            else -> "RECEIVER_WAIT_PLAYING"
        }
    }

    /**
     * Builds the multi-line text used in transportDetails, evidence and fail traces. The nonzero
     * flag is true once any captured block had a non-zero sample.
     */
    private fun audioDiagnostics(): String {
        val phase = phase()
        val source = if (capturedFrames.get() > 0) "ACTIVE" else "INACTIVE"
        val nonzero = nonzeroBlocks.get() > 0
        val local = WifiLocalMonitor.enabled
        return "PHASE $phase · MASTER PCM $source · nonzero $nonzero · localOutput=$local " +
            "· source=APP_UID_MASTER_PCM\nCaptured PCM frames ${capturedFrames.get()} · " +
            "nonzero blocks ${nonzeroBlocks.get()} · peak $capturePeak/32768\n${encoder?.information.orEmpty()}\n" +
            "Encoder PCM frames ${encoder?.inputFrames?.get() ?: 0L} · AAC frames ${encoder?.outputFrames?.get() ?: 0L} · AAC PTS ${encoder?.lastPresentationTimeUs ?: 0L} us\n" +
            "MASTER maximizer: prepared class only, not wired in source playback.\nDECODED: receiver report only. AUDIBLE: unverified. Latency: not measured."
    }

    /**
     * Starts an evidence capture into cacheDir/wifi-evidence unless one is active. The lambdas
     * close over the hls value at this moment, so a later origin restart does not change what is
     * snapshotted. The finished file is published only while this session still owns the epoch.
     */
    private fun recordEvidence() {
        if (diagnostic?.active() == true) return
        val origin = hls
        diagnostic = WifiDiagnosticCapture(
            File(cacheDir, "wifi-evidence"), rate, useHls,
            { origin?.snapshot() ?: emptyMap() },
            { "${audioDiagnostics()}\nCast: ${WifiCastController.state.value}\n${origin?.diagnostics().orEmpty()}\n${eventLog()}" },
            { file ->
                if (sessionEpoch.owns(sessionToken)) evidence.value = file
                update { state -> state.copy(transportDetails = "${state.transportDetails}\nEvidence ready to save") }
            },
            { message -> update { state -> state.copy(transportDetails = "${state.transportDetails}\n$message") } }
        )
        update { state -> state.copy(transportDetails = "${state.transportDetails}\nRecording 10 seconds of MASTER evidence…") }
    }

    /**
     * Loads the saved master level, clears any evidence file from an earlier session, and takes a
     * new session token while registering as the instance under the state lock, so companion calls
     * reach this service. The notification channel has to exist before startForeground uses it.
     */
    override fun onCreate() {
        super.onCreate()
        readMasterVolume(this)
        evidence.value = null
        synchronized(mutable) {
            sessionToken = sessionEpoch.begin()
            instance = this
        }
        WifiLocalMonitor.restore(this)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("wifi_master", "Wi-Fi master audio", NotificationManager.IMPORTANCE_LOW)
        )
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service with a null
     * intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Playback capture needs API level 29 (Q). Older devices, or a restart with a null intent,
        // stop at once.
        if (intent == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Sent by the DISCONNECT action of the foreground notification.
        if (intent.action == STOP) {
            markIntentionalStop()
            stopSelf()
            return START_NOT_STICKY
        }
        // A second start while a projection exists is ignored, so one service instance holds a
        // single capture session.
        if (projection != null) return START_NOT_STICKY
        try {
            val stop = PendingIntent.getService(
                this,
                1,
                Intent(this, WifiMasterService::class.java).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE
            )
            val open = PendingIntent.getActivity(
                this,
                2,
                Intent(this, TalvavelActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
            // Starting in the foreground with the media projection type comes before
            // getMediaProjection, which recent Android releases require before a projection may be
            // obtained.
            startForeground(
                830,
                Notification.Builder(this, "wifi_master")
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle("TERAPHON · Wi-Fi MASTER")
                    .setContentText("Live mixed audio · tap to open TERAPHON")
                    .setContentIntent(open)
                    .setOngoing(true)
                    .addAction(Notification.Action.Builder(null, "DISCONNECT", stop).build())
                    .build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            )
            // The consent intent is the result of the screen capture permission prompt. Without
            // it, error() throws into the outer catch and the session fails.
            val consent = intent.getParcelableExtra<Intent>("consent")
                ?: error("Fresh Android audio sharing permission required")
            projection = getSystemService(MediaProjectionManager::class.java)
                .getMediaProjection(Activity.RESULT_OK, consent)
                .also {
                    // Runs on the main looper. A projection stop that onDestroy did not cause
                    // fails the session, with a message that depends on whether the screen was off
                    // or locked at that moment.
                    it.registerCallback(object : MediaProjection.Callback() {
                        override fun onStop() {
                            if (!closing) {
                                val interactive = getSystemService(PowerManager::class.java)?.isInteractive ?: true
                                val locked = getSystemService(KeyguardManager::class.java)?.isKeyguardLocked ?: false
                                setupPhase = "CAPTURE_REVOKED"
                                trace("CAPTURE_REVOKED interactive=$interactive locked=$locked")
                                fail(
                                    if (locked || !interactive) {
                                        "Android stopped capture while screen locked · reconnect to authorize"
                                    } else {
                                        "Android stopped audio sharing; reconnect to authorize again"
                                    }
                                )
                            }
                        }
                    }, main)
                }
            // Only 44100 is honoured as an alternative. Any other requested rate becomes 48000,
            // for example 32000 becomes 48000.
            rate = if (intent.getIntExtra("rate", 48_000) == 44_100) 44_100 else 48_000
            // For example, a requested buffer of 50 becomes 100 and 5000 becomes 1000.
            bufferMs = intent.getIntExtra("buffer", 250).coerceIn(100, 1000)
            val location = intent.getStringExtra("location")
            val discoveredId = intent.getStringExtra("discovered_id")
            val discovered = discoveredId?.let(WifiVendorDiscovery::selected)
            // The protocol extra selects at most one of the three modes. Any other value,
            // including a missing one, means the UPnP/DLNA path.
            nativeMode = intent.getStringExtra("protocol") == "NATIVE"
            rtpMode = intent.getStringExtra("protocol") == "RTP"
            castMode = intent.getStringExtra("protocol") == "CAST"
            // HLS is always used in castMode and optional on the UPnP path. Native and RTP
            // sessions never use it.
            useHls = !nativeMode && !rtpMode && (castMode || intent.getBooleanExtra("hls", false))
            // Out-of-range ports are clamped, for example 0 becomes 1 and 70000 becomes 65535.
            rtpPort = intent.getIntExtra("rtp_port", 5004).coerceIn(1, 65535)
            if (rtpMode) rate = 44_100
            val castAddress = intent.getStringExtra("address")
            val castName = intent.getStringExtra("name").orEmpty()
            val castRoute = intent.getStringExtra("cast_route")
            // The route is looked up in the current Cast state. It is null outside castMode or
            // when the route id is not listed.
            val castTarget = WifiCastController.state.value.routes.firstOrNull {
                castMode && it.id == castRoute
            }
            // Discovery stays on for the whole Cast session and is turned off in onDestroy.
            if (castMode) WifiCastController.keepDiscovery(this, true)
            // Builds a fresh state for this session instead of copying the previous session's
            // fields.
            update {
                WifiMasterState(
                    active = true,
                    status = "Checking receiver…",
                    protocol = if (castMode) "CAST" else "DLNA",
                    receiverName = castName,
                    nativeMaster = nativeMode,
                    castTarget = castTarget
                )
            }
            // Receiver resolution, network I/O and capture setup run off the main thread. Any
            // exception here fails the session unless teardown has already begun.
            control.execute {
                try {
                    var access: WifiUpnp.Service? = null
                    var presets: CambridgeLegacyAdapter.Presets? = null
                    if (nativeMode) {
                        // Native output needs at least one local LAN interface. Its PCM always
                        // runs at 44.1 kHz.
                        require(WifiLanNetwork.available(this).isNotEmpty()) { "Connect to a local Wi-Fi network" }
                        rate = 44_100
                        val resolved = location?.let { WifiUpnp.describe(this, it) }
                        device = resolved
                        require(resolved?.isTeraReceiver != false)
                    } else if (rtpMode) {
                        // The host may be a name, in which case getByName performs a lookup on
                        // this control thread. It must end up as a site-local address.
                        val rtpHost = intent.getStringExtra("rtp_host")?.trim().orEmpty()
                        require(rtpHost.isNotBlank()) { "Enter the VLC receiver IP" }
                        val address = InetAddress.getByName(rtpHost)
                        peer = address
                        require(address.isSiteLocalAddress) { "RTP receiver must be on the local LAN" }
                    } else if (castMode) {
                        // The Cast session must already be connected by the controller. Its
                        // receiver address becomes the peer used to pick the local interface.
                        check(WifiCastController.state.value.connected) { "Connect a Cast receiver first" }
                        checkNotNull(castAddress) { "Cast receiver has no LAN address" }
                        peer = InetAddress.getByName(castAddress)
                    } else {
                        checkNotNull(location) { "Choose a receiver" }
                        // A discovered device is reused only if it matches the chosen location and
                        // already advertises a protocol. Otherwise the device description is
                        // fetched again.
                        val discoveredTarget = discovered?.takeIf {
                            it.location == location && it.advertisedProtocol != null
                        } ?: WifiUpnp.describe(this, location)
                        device = discoveredTarget
                        peer = discoveredTarget.address
                        val vendor = discoveredTarget.vendorProtocol
                        if (vendor == null) {
                            // The legacy preset service and its current presets are read
                            // best-effort. Any failure leaves access and presets null.
                            if (discoveredTarget.cambridgeModel != null && !discoveredTarget.isNp30) {
                                val legacy = CambridgeLegacyAdapter(this, discoveredTarget)
                                access = runCatching { legacy.presetService() }.getOrNull()
                                presets = access?.let { accessService -> runCatching { legacy.read(accessService) }.getOrNull() }
                            }
                            cambridgePcmRds = discoveredTarget.isNp30 || discoveredTarget.cambridgeModel == WifiCambridgePresets.Model.NP30
                            // Radio mode applies to NP30 devices, to devices whose legacy preset
                            // service answered, and to models with a cambridgeModel that offer no
                            // standard PCM or HLS format. It switches to 44.1 kHz L16 served as a
                            // stream that the receiver pulls itself.
                            np30RadioMode = cambridgePcmRds || access != null ||
                                (discoveredTarget.cambridgeModel != null && !supportsStandardTransport(discoveredTarget))
                            if (np30RadioMode) {
                                useHls = false
                                rate = 44_100
                                useL16 = true
                                trace("CAMBRIDGE_FOUND model=${discoveredTarget.cambridgeModel?.label ?: discoveredTarget.model} id=${discoveredTarget.id} PCM_ICY_opt_in=$cambridgePcmRds")
                            } else if (useHls) {
                                // Without an advertised HLS MIME type, require throws and the
                                // session fails with this message.
                                require(
                                    discoveredTarget.supports("application/vnd.apple.mpegurl") ||
                                        discoveredTarget.supports("application/x-mpegurl")
                                ) { "Receiver does not advertise HLS" }
                            } else {
                            // 44.1 kHz is preferred whenever any PCM type is advertised at that
                            // rate. After that come L16 at the chosen rate, then a WAV type, then
                            // AAC. For example, a device listing only audio/x-wav at 44100 gets
                            // rate 44100, useL16 false, wavMime audio/x-wav and radioAac false.
                            val standardMime = "audio/L16"
                            if (listOf("audio/L16", "audio/wav", "audio/x-wav").any { discoveredTarget.supportsPcm(it, 44_100) }) {
                                rate = 44_100
                            }
                            useL16 = discoveredTarget.supportsPcm(standardMime, rate)
                            wavMime = if (discoveredTarget.supportsPcm("audio/wav", rate)) "audio/wav" else "audio/x-wav"
                            radioAac = !useL16 && !discoveredTarget.supportsPcm(wavMime, rate) && discoveredTarget.supports("audio/aac")
                            require(useL16 || discoveredTarget.supportsPcm(wavMime, rate) || radioAac) { "Receiver does not advertise PCM or AAC" }
                            }
                        } else {
                            // Vendor receivers always get 44.1 kHz without HLS. WAV defaults to
                            // audio/wav unless only audio/x-wav is advertised. radioAac starts
                            // true for SONOS, or when no PCM type is advertised at all.
                            val vendorOutput = vendorAdapter(discoveredTarget)
                            adapter = vendorOutput
                            peer = vendorOutput.device.address
                            rate = 44_100
                            useHls = false
                            useL16 = discoveredTarget.supportsPcm("audio/L16", 44_100)
                            wavMime = if (
                                discoveredTarget.supportsPcm("audio/x-wav", rate) &&
                                !discoveredTarget.supportsPcm("audio/wav", rate)
                            ) "audio/x-wav" else "audio/wav"
                            val pcmSupported = discoveredTarget.supportsPcm("audio/L16", rate) ||
                                listOf("audio/wav", "audio/x-wav").any {
                                    discoveredTarget.supportsPcm(it, rate)
                                }
                            radioAac = vendor == WifiNetworkProtocol.SONOS || !pcmSupported
                            // When the adapter is the generic UPnP fallback, needs AAC and the
                            // device lists no AAC, the adapter is dropped and the plain DLNA path
                            // with HLS is used instead, which then requires an HLS MIME type.
                            if (adapter is GenericUPnPAdapter && radioAac && !discoveredTarget.supports("audio/aac")) {
                                require(
                                    discoveredTarget.supports("application/vnd.apple.mpegurl") ||
                                        discoveredTarget.supports("application/x-mpegurl")
                                ) { "LinkPlay API unavailable and receiver advertises no usable UPnP format" }
                                adapter = null
                                radioAac = false
                                useHls = true
                            }
                            trace("NETWORK_FOUND protocol=$vendor adapter=${adapter?.protocol ?: "DLNA HLS"} model=${discoveredTarget.model} id=${discoveredTarget.id}")
                            update { state -> state.copy(receiver = discoveredTarget, protocol = if (adapter == null) "DLNA" else "NETWORK") }
                        }
                    }
                    // Checked after the slow network lookups, so a stop requested meanwhile does
                    // not go on to open capture.
                    if (closing) error("Connection cancelled")
                    // Call monitoring runs for native sessions and for PCM sessions to devices
                    // flagged isTeraReceiver. HLS and radio-mode sessions skip it.
                    if (!nativeMode) {
                        val receiver = device
                        if (receiver?.isTeraReceiver == true && !useHls && !np30RadioMode) startCallMonitoring()
                    } else {
                        startCallMonitoring()
                    }
                    setupPhase = "CAPTURE_SETUP"
                    // Minimum AudioRecord buffer for 16-bit stereo at the chosen rate. A
                    // non-positive result means the format is not supported.
                    val minimum = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT)
                    require(minimum > 0) { "Stereo capture format unavailable" }
                    // Captures only this app's own UID. Native mode matches media usage only, and
                    // the other modes also match game and unknown usages.
                    val configuration = AudioPlaybackCaptureConfiguration.Builder(checkNotNull(projection))
                        .addMatchingUid(Process.myUid())
                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                    // The builder is mutable, so the chained adds change configuration even though
                    // their return value is discarded.
                    if (!nativeMode) configuration
                        .addMatchingUsage(AudioAttributes.USAGE_GAME)
                        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                    val captureConfiguration = configuration.build()
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        throw SecurityException("Audio sharing permission is required")
                    }
                    // The buffer is at least twice the minimum or rate*4/10 bytes, which is 0.1 s
                    // since one stereo 16-bit frame is 4 bytes. For example, at 48000 Hz that is
                    // 19200 bytes.
                    val created = AudioRecord.Builder().setAudioPlaybackCaptureConfig(captureConfiguration)
                        .setAudioFormat(AudioFormat.Builder().setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                        .setBufferSizeInBytes(maxOf(minimum * 2, rate * 4 / 10)).build()
                    recorder = created
                    check(created.state == AudioRecord.STATE_INITIALIZED) { "Audio capture initialization failed" }
                    // Partial wake lock with a 6 h timeout plus a high-performance Wi-Fi lock, so
                    // streaming keeps running with the screen off. Both are released on the
                    // control thread in onDestroy.
                    wake = getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TERAPHON:WiFiMaster")
                        .apply { acquire(6 * 60 * 60 * 1000L) }
                    wifiLock = (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager)
                        .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TERAPHON:WiFiMaster")
                        .apply { acquire() }
                    // AAC sessions wait for the encoder before recording starts, so the first
                    // blocks are never offered to an encoder that is still initialising.
                    if (useHls || radioAac) setupPhase = "AAC_INITIALIZING"
                    if (nativeMode) {
                        nativeOutputs = WifiNativeOutputs(this, rate, bufferMs, { callAudio.phase }) { members ->
                            update { current -> current.copy(nativeOutputs = members) }
                        }
                    } else {
                        // prepareOnly builds the origin and encoder but sends no play command
                        // until capture is running.
                        startTransport(prepareOnly = true)
                    }
                    if (useHls || radioAac) checkNotNull(encoder).awaitReady()
                    if (closing) error("Connection cancelled during encoder initialization")
                    setupPhase = "CAPTURE_STARTING"
                    created.startRecording()
                    check(created.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "Audio capture did not start" }
                    setupPhase = "CAPTURE_RUNNING"
                    trace("CAPTURE_START encoderReady=${useHls || radioAac}; original MASTER PCM only")
                    if (castMode) recordEvidence()
                    // Runs until closing. Each blocking read fills up to 20 ms of audio, that is
                    // rate/50 frames of 4 bytes, for example 960 frames or 3840 bytes at 48 kHz. A
                    // zero or negative result, or one that is not a whole number of frames, ends
                    // the session through fail().
                    captureThread = Thread({
                        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
                        val buffer = ByteArray(rate / 50 * 4)
                        var lastTitle: String? = null
                        var lastTrack: String? = null
                        var lastOrigin: WifiPcmHub? = null
                        try {
                            while (!closing) {
                                val read = created.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                                check(read > 0 && read % 4 == 0) { "Audio capture stopped ($read)" }
                                capturedFrames.addAndGet(read.toLong() / 4)
                                var loudest = 0
                                for (offset in 0 until read step 2) {
                                    // Samples are little-endian signed 16-bit. The low byte is
                                    // masked and the high byte sign-extended by toShort, for
                                    // example bytes 0x00, 0x80 give -32768, whose absolute value
                                    // is 32768.
                                    val sample = ((buffer[offset].toInt() and 255) or (buffer[offset + 1].toInt() shl 8)).toShort().toInt()
                                    loudest = maxOf(loudest, kotlin.math.abs(sample))
                                }
                                capturePeak = loudest
                                if (loudest > 0) nonzeroBlocks.incrementAndGet()
                                // While call gating is on, blocks the gate rejects are dropped
                                // entirely: they are neither recorded as evidence nor sent.
                                if (smartPcm && !callAudio.capture(loudest, SystemClock.elapsedRealtime())) continue
                                // Evidence receives the block before any gain is applied.
                                diagnostic?.pcm(buffer, read)
                                // Master level (0..100) times device volume (0..100) gives the
                                // gain in units of 1/10000, and 10000 is unity, which skips the
                                // loop. For example, master 50 and device 80 give 4000, so sample
                                // 1000 becomes 400. The gain never exceeds unity, so scaled
                                // samples stay within 16 bits.
                                val gain = masterLevel.value * softwareDeviceVolume
                                if (gain != 10_000) {
                                    for (offset in 0 until read step 2) {
                                        val sample = ((buffer[offset].toInt() and 255) or (buffer[offset + 1].toInt() shl 8)).toShort().toInt()
                                        val scaled = (sample * gain / 10_000)
                                        buffer[offset] = scaled.toByte()
                                        buffer[offset + 1] = (scaled shr 8).toByte()
                                    }
                                }
                                // Each block goes to exactly one sink: native outputs, RTP, the
                                // HLS encoder or PCM hub, or the radio branch below.
                                if (nativeMode) {
                                    nativeOutputs?.publish(buffer, read)
                                } else if (rtpMode) {
                                    rtp?.publish(buffer, read)
                                } else if (!radioAac && !cambridgePcmRds) {
                                    if (useHls) encoder?.offer(buffer, read) else hub?.publish(buffer, read)
                                } else {
                                    // In the AAC radio or PCM-with-titles branch, the local
                                    // player's title (live RDS, else radio now-playing, else track
                                    // name) is pushed to the hub only when the title, the track
                                    // URI or the hub instance changed, so a rebuilt hub receives
                                    // the current title again.
                                    val state = BreakPlaybackService.snapshot
                                    if (!state.preparing && state.playing) {
                                        val displayed = state.liveRdsTitle.ifBlank { state.radioNowPlaying.ifBlank { state.trackName.orEmpty() } }
                                        val current = hub
                                        if (displayed != lastTitle || state.trackUri != lastTrack || lastOrigin !== current) {
                                            current?.observeTitle(WifiLiveRds.title(displayed), 0L)
                                            lastTrack = state.trackUri
                                            lastTitle = displayed
                                            lastOrigin = current
                                        }
                                    }
                                    if (radioAac) encoder?.offer(buffer, read) else hub?.publish(buffer, read)
                                }
                            }
                        } catch (error: Exception) {
                            // During teardown the recorder is stopped under the loop, so errors
                            // seen while closing are expected and are not reported.
                            if (!closing) {
                                setupPhase = "CAPTURE_READ_ERROR"
                                fail(error.message ?: "Audio capture failed")
                            }
                        }
                    }, "TERAPHON-master-capture").also(Thread::start)
                    // Native outputs carry their own transport: the receiver is added, metrics
                    // refresh every 1 s, the call monitor every 3 s, and loadTransport and
                    // monitor() are never used.
                    if (nativeMode) {
                        if (!closing) device?.let { receiver -> nativeOutputs?.add(receiver) }
                        update { state ->
                            state.copy(
                                status = "MASTER OUT ready",
                                format = "L16 PCM 16-bit · 44.1 kHz",
                                protocol = "NATIVE"
                            )
                        }
                        control.scheduleWithFixedDelay({
                            if (!closing) nativeOutputs?.collectMetrics()?.let { metrics ->
                                update { state ->
                                    state.copy(
                                        bytes = metrics.bytesSent,
                                        peak = capturePeak,
                                        clients = metrics.active,
                                        transportDetails = metrics.describe()
                                    )
                                }
                            }
                        }, 1, 1, TimeUnit.SECONDS)
                        control.scheduleWithFixedDelay({
                            callMonitor?.refresh()
                        }, 2, 3, TimeUnit.SECONDS)
                        return@execute
                    }
                    // If the first play command fails on a vendor adapter that can take AAC, the
                    // session retries once with the AAC radio origin. Plain DLNA, sessions already
                    // on AAC and the generic fallback without AAC rethrow.
                    try {
                        loadTransport()
                    } catch (error: Exception) {
                        if (adapter == null || radioAac || adapter is GenericUPnPAdapter && device?.supports("audio/aac") != true) throw error
                        trace("NETWORK_FORMAT_FALLBACK PCM_command_failed -> AAC cause=${error.javaClass.simpleName}")
                        radioAac = true
                        startTransport()
                    }
                    // Publishes the final format and controls. Pause is offered only on plain DLNA
                    // with a Pause action, and mute only on plain DLNA devices not flagged
                    // isTeraReceiver that expose both SetMute and GetMute.
                    update { state ->
                        val receiver = device
                        state.copy(
                            receiver = receiver,
                            format = if (rtpMode) "RTP L16 stereo · 44.1 kHz · UDP $rtpPort" else if (useHls) "AAC 256 kb/s · fMP4/HLS · ${rate / 1000.0} kHz" else if (radioAac) "AAC-LC · 44.1 kHz · ICY" else if (np30RadioMode) "L16 PCM 16-bit stereo · 44.1 kHz · Internet Radio" else "PCM 16-bit · ${rate / 1000.0} kHz",
                            volume = if (rtpMode) null else 100,
                            receiverName = if (rtpMode) "VLC · ${peer?.hostAddress}:$rtpPort" else if (castMode) castName else receiver?.name.orEmpty(),
                            protocol = if (rtpMode) "RTP" else if (castMode) "CAST" else if (np30RadioMode) "NP30 RADIO" else if (adapter != null) "NETWORK" else "DLNA",
                            canPause = adapter == null && !np30RadioMode && device?.av?.actions?.contains("Pause") == true,
                            canVolume = !rtpMode,
                            canMute = adapter == null && device?.isTeraReceiver != true &&
                                device?.rendering?.actions?.containsAll(setOf("SetMute", "GetMute")) == true
                        )
                    }
                    // Monitoring starts 2 s after setup and then repeats 3 s after each run
                    // finishes.
                    control.scheduleWithFixedDelay({ monitor() }, 2, 3, TimeUnit.SECONDS)
                    // The preset attempt runs on the control thread right after scheduling, so the
                    // first monitor run waits until it returns.
                    if (np30RadioMode) tryCambridgePreset(access, presets)
                } catch (error: Exception) {
                    if (!closing) fail(error.message ?: "Connection failed")
                }
            }
        } catch (error: Exception) {
            // Covers failures before the control task is queued, such as a missing consent or a
            // refused projection.
            fail(error.message ?: "Audio sharing failed")
        }
        return START_NOT_STICKY
    }

    /**
     * Tears down the previous encoder and every origin, then builds one new origin for the current
     * mode and sets currentUrl. prepareOnly returns before any receiver command. Otherwise it
     * waits for the AAC radio encoder and calls loadTransport. It throws when closing, without a
     * peer, or when no local interface reaches the peer.
     */
    private fun startTransport(prepareOnly: Boolean = false) {
        if (closing) error("Connection cancelled")
        val receiver = checkNotNull(peer) { "No receiver address" }
        // The local interface chosen toward the peer gives the host that the origin binds to and
        // puts in its URL.
        val local = checkNotNull(WifiLanNetwork.choose(this, receiver)?.address) { "Receiver is outside the local LAN" }
        val previousEncoder = encoder
        encoder = null
        previousEncoder?.close()
        hub?.close()
        hub = null
        hls?.close()
        hls = null
        rtp?.close()
        rtp = null
        // RTP has no receiver handshake, so healthy is stamped right away and the user is told
        // where to open the stream.
        if (rtpMode) {
            rtp = WifiRtpL16(checkNotNull(receiver.hostAddress) { "No RTP address" }, rtpPort)
            currentUrl = "rtp://${receiver.hostAddress}:$rtpPort"
            healthyAt = SystemClock.elapsedRealtime()
            update { state ->
                state.copy(
                    status = "RTP sending · open rtp://@:$rtpPort in VLC on receiver",
                    streamUrl = currentUrl
                )
            }
            return
        }
        if (useHls) {
            val streamOrigin = if (castMode) {
                WifiHlsHub.forCast(local, receiver, rate)
            } else {
                WifiHlsHub(local, receiver, rate)
            }
            hls = streamOrigin
            // The artwork is best-effort: a missing asset is traced and the audio goes on without
            // it.
            runCatching {
                assets.open("teraphon_tv_logo.png").use { input -> streamOrigin.setArtwork(input.readBytes()) }
            }.onFailure { error ->
                trace("TV_LOGO_UNAVAILABLE ${error.message}; audio kept")
            }
            // The HLS encoder writes into the origin. Its AAC frames are also copied to any active
            // evidence capture, and encoder errors fail the session unless closing.
            encoder = WifiAacEncoder(
                rate,
                streamOrigin,
                { frame: ByteArray -> diagnostic?.aac(frame) },
                { message: String -> if (!closing) {
                    setupPhase = "AAC_ENCODER_ERROR"
                    fail("AAC encoder: $message")
                } }
            )
            currentUrl = streamOrigin.url()
        } else if (radioAac) {
            // The radio hub serves AAC. The encoder has no HLS origin, and each encoded frame goes
            // straight to hub.publish.
            val streamOrigin = WifiPcmHub.aacRadio(local, receiver, rate, bufferMs)
            hub = streamOrigin
            currentUrl = streamOrigin.url()
            trace("RADIO_ORIGIN format=AAC-LC/ADTS rate=$rate ICY=negotiated")
            encoder = WifiAacEncoder(
                rate,
                null,
                streamOrigin::publish,
                { message: String -> if (!closing) fail("Radio AAC encoder: $message") }
            )
        } else {
            // PCM hub: the np30Radio variant for radio mode, otherwise a plain hub using the L16
            // or WAV choice made during setup.
            val streamOrigin = if (np30RadioMode) {
                WifiPcmHub.np30Radio(local, receiver, bufferMs, cambridgePcmRds)
            } else {
                WifiPcmHub(local, receiver, rate, bufferMs, useL16, wavMime, false)
            }
            hub = streamOrigin
            trace("PCM_SETUP NP30_RADIO=$np30RadioMode format=${streamOrigin.mime()} rate=$rate")
            currentUrl = streamOrigin.url()
        }
        if (prepareOnly) return
        // Only the radio encoder is awaited here. For HLS, loadTransport's buffering loop waits
        // for media instead.
        if (radioAac) checkNotNull(encoder).awaitReady()
        loadTransport()
    }

    /**
     * Sends the play command for the current origin. HLS first polls every 25 ms for up to 20 s
     * until the origin has media (castReady in castMode) and fails otherwise. It then dispatches
     * to Cast, a vendor adapter, radio mode (no command) or plain UPnP, and resets the progress
     * counters so the next monitor run measures from this load.
     */
    private fun loadTransport() {
        if (rtpMode) return
        if (closing) error("Connection cancelled")
        val mime = if (useHls) {
            setupPhase = "HLS_BUFFERING"
            val origin = checkNotNull(hls)
            val deadline = SystemClock.elapsedRealtime() + 20_000
            while (
                (if (castMode) !origin.castReady() else !origin.ready()) &&
                !closing &&
                SystemClock.elapsedRealtime() < deadline
            ) Thread.sleep(25)
            check((if (castMode) origin.castReady() else origin.ready()) && !closing) { "Live AAC encoder did not produce audio" }
            "application/x-mpegURL"
        } else {
            checkNotNull(hub).mime()
        }
        if (castMode) {
            val origin = checkNotNull(hls)
            setupPhase = "CAST_LOAD"
            trace("CAST_LOAD_READY url=$currentUrl segments=${origin.generatedSegments.get()} pcmFrames=${capturedFrames.get()} nonzeroBlocks=${nonzeroBlocks.get()}; codec and origin retained")
            // The playback watchdog restarts at every LOAD, so its startup timeout is measured
            // from here.
            castPlaybackWatchdog.begin(SystemClock.elapsedRealtime())
            WifiCastController.loadLive(
                currentUrl,
                {
                    // Throws CancellationException when the session is closing or this origin has
                    // been replaced, and otherwise returns 0L.
                    if (closing || hls !== origin) throw CancellationException("Audio origin changed before Cast LOAD")
                    0L
                },
                origin.artworkUrl()
            )
        } else adapter?.let { output: WifiNetworkAdapter ->
            output.start(currentUrl, mime, "TERAPHON")
            // The request time and the cleared confirmation restart monitorVendor's 20 s
            // escalation timer.
            vendorRequestedAt = SystemClock.elapsedRealtime()
            vendorConfirmed = false
            trace("NETWORK_COMMAND_ACCEPTED protocol=${output.protocol} format=$mime")
        } ?: if (np30RadioMode) {
            // No command is sent: the receiver pulls this URL once the user selects the preset.
            trace("NP30_RADIO_READY url=$currentUrl; play this Internet Radio preset on Cambridge")
        } else {
            val receiver = checkNotNull(device) { "No DLNA receiver" }
            val title = ReceiverNowPlaying.dlnaTitle(BreakPlaybackService.snapshot)
            // With call monitoring on, the start goes through WifiUpnp.start with a callback that
            // syncs the receiver's call phase. Otherwise a plain generic UPnP start is used.
            if (smartPcm) {
                WifiUpnp.start(receiver, currentUrl, mime, title) {
                    smartControl.sync(receiver, currentUrl, callAudio.phase)
                }
            } else {
                GenericUPnPAdapter(receiver).start(currentUrl, mime, title)
            }
            trace("NETWORK_COMMAND_ACCEPTED protocol=DLNA format=$mime")
        }
        healthyAt = SystemClock.elapsedRealtime()
        lastBytes = 0
        reportedIcyRequests = 0
        reportedIcyTitles = 0
        // Resets networkPlaying and paused, so the UI shows loading until a monitor run confirms
        // playback again.
        update {
            it.copy(
                status = if (np30RadioMode) "Cambridge: play TERAPHON Internet Radio preset" else "Loading live master…",
                format = if (radioAac) "AAC-LC · ${rate / 1000.0} kHz · ICY" else it.format,
                paused = false,
                streamUrl = currentUrl,
                networkPlaying = false
            )
        }
    }

    /**
     * Reads the current useHls and rate, so the answer depends on the choices made so far in
     * setup. With HLS it asks for an HLS MIME type, otherwise for L16 at 44.1 kHz or any PCM type
     * at the current rate.
     */
    private fun supportsStandardTransport(receiver: WifiUpnp.Device) =
        if (useHls) receiver.supports("application/vnd.apple.mpegurl") || receiver.supports("application/x-mpegurl")
        else receiver.supportsPcm("audio/L16", 44_100) ||
            receiver.supportsPcm("audio/L16", rate) ||
            receiver.supportsPcm("audio/wav", rate) ||
            receiver.supportsPcm("audio/x-wav", rate)

    /**
     * Runs on the control thread and needs a PCM hub and a device, else returns. current() lets
     * the adapter stop long steps when the session ends or the hub is replaced, and the last
     * lambda reports delivery as any client or any byte sent. A thrown exception maps to
     * WRITE_FAILED with no retry.
     */
    private fun tryCambridgePreset(
        access: WifiUpnp.Service?,
        snapshot: CambridgeLegacyAdapter.Presets?,
        forceDeploy: Boolean = false
    ) {
        val origin = hub ?: return
        val receiver = device ?: return
        val url = currentUrl
        fun current() = !closing && !deliberateStop && sessionEpoch.owns(sessionToken) && hub === origin
        if (!current()) return
        cambridgeRetry = null
        trace("CAMBRIDGE_PRESET_BEGIN force_deploy=$forceDeploy")
        update { state -> state.copy(cambridgePreset = WifiCambridgePresets.Result.STARTING) }
        val result = runCatching {
            CambridgeLegacyAdapter(this, receiver).start(url, access, snapshot, ::current, forceDeploy) {
                origin.clientCount() > 0 || origin.bytesSent.get() > 0
            }
        }
        result.exceptionOrNull()?.let { trace("CAMBRIDGE_PRESET_FAILED cause=${it.javaClass.simpleName}") }
        val status = result.getOrDefault(WifiCambridgePresets.Result.WRITE_FAILED to null)
        val (outcome, retry) = status
        // The result and retry action are stored only if this attempt is still current. REQUESTED
        // starts the 18 s retry timer checked in monitor().
        if (!current()) return
        cambridgeRetry = retry
        trace("CAMBRIDGE_PRESET result=$outcome model=${receiver.cambridgeModel?.label} stream=${origin.mime()}")
        if (outcome == WifiCambridgePresets.Result.REQUESTED) cambridgeRequestedAt = SystemClock.elapsedRealtime()
        update { state -> state.copy(cambridgePreset = outcome) }
    }

    /**
     * Maps the vendor protocol to its adapter. LINKPLAY falls back to generic UPnP when
     * identification throws and the AV transport offers SetAVTransportURI, otherwise it throws. A
     * device with no vendor protocol throws at once.
     */
    private fun vendorAdapter(receiver: WifiUpnp.Device): WifiNetworkAdapter =
        when (receiver.vendorProtocol ?: error("Unknown network receiver")) {
            WifiNetworkProtocol.LINKPLAY -> try {
                LinkPlayAdapter.identify(this, receiver)
            } catch (error: Exception) {
                trace("LINKPLAY_API_UNAVAILABLE cause=${error.cause?.javaClass?.simpleName ?: error.javaClass.simpleName}")
                require("SetAVTransportURI" in receiver.av.actions) { "LinkPlay API unavailable and no UPnP transport found" }
                trace("LINKPLAY_CONTROL_FALLBACK UPnP")
                GenericUPnPAdapter(receiver)
            }
            WifiNetworkProtocol.HEOS -> HeosAdapter(this, receiver)
            WifiNetworkProtocol.SONOS -> SonosAdapter(this, receiver)
            WifiNetworkProtocol.BLUOS -> BluOSAdapter(this, receiver)
        }

    /**
     * Called from monitor() for vendor adapters. Playback counts as confirmed only when status
     * says playing, hub bytes grew since the last run, at least one client is connected and the
     * URI is ours or unknown. Without confirmation it escalates after 20 s: AAC fallback first,
     * then rediscovery inside the reconnection window.
     */
    private fun monitorVendor(output: WifiNetworkAdapter) {
        val origin = hub ?: return
        val now = SystemClock.elapsedRealtime()
        val sent = origin.bytesSent.get()
        val progressed = sent > lastBytes
        lastBytes = sent
        reportIcy(origin)
        val playback = runCatching(output::status).onFailure {
            trace("NETWORK_STATUS_FAILED protocol=${output.protocol} error=${it.javaClass.simpleName}")
        }.getOrNull()
        // Null when the receiver reports no URI, false when it reports a URI the adapter does not
        // recognise as ours.
        val foreignSource = playback?.uri?.takeIf(String::isNotBlank)?.let { output.owns(it, currentUrl) }
        // A foreign URI ends the session only after this session played once, so a receiver still
        // showing its old source during startup is tolerated.
        if (foreignSource == false && vendorHasPlayed) {
            fail("Receiver switched to another source · local playback restored")
            return
        }
        if (foreignSource != false && playback?.playing == true && progressed && origin.clientCount() > 0) {
            healthyAt = now
            receiverRecovery.reset()
            if (!vendorConfirmed) {
                trace("NETWORK_PLAYBACK_CONFIRMED protocol=${output.protocol} format=${origin.mime()} PCM=${!radioAac} audible_unverified")
            }
            vendorConfirmed = true
            vendorHasPlayed = true
            popupPlaying(paused = false)
            val displayed = playback?.title?.let(WifiLiveRds::title)
            // The receiver's own title is sent to the hub at most once per session, after
            // sentTitle reports it queued.
            if (!vendorReportedRds && displayed != null && !displayed.isBlank()) {
                val queued = origin.sentTitle(displayed)
                if (queued) {
                    trace("LIVE_RDS_RECEIVER_REPORTED protocol=${output.protocol}")
                    vendorReportedRds = true
                }
            }
        } else if (now - healthyAt >= 9_000L) {
            vendorConfirmed = false
        }
        update { state ->
            state.copy(
                status = if (vendorConfirmed) "Sending master · ${output.protocol} playing" else "Waiting for receiver playback…",
                networkPlaying = vendorConfirmed,
                bytes = sent,
                peak = if (radioAac) capturePeak else origin.peak,
                clients = origin.clientCount(),
                volume = softwareDeviceVolume,
                recovering = !vendorConfirmed && receiverRecovery.inProgress,
                transportDetails = "${output.protocol}: command accepted · playback=$vendorConfirmed · ${origin.mime()}\n${origin.diagnostics()}\n${audioDiagnostics()}"
            )
        }
        // Nothing more happens while confirmed, within 20 s of the start command, or before
        // vendorCheckAt. For example, if nothing plays, the PCM session switches to AAC at the
        // first run past 20 s and the next check waits about another 20 s.
        if (vendorConfirmed || now - vendorRequestedAt < 20_000 || now < vendorCheckAt) return
        // AAC fallback is tried only before any confirmed playback, only from PCM, and not for a
        // generic UPnP adapter whose device lists no AAC.
        if (!vendorHasPlayed && !radioAac && (output !is GenericUPnPAdapter || output.device.supports("audio/aac"))) {
            trace("NETWORK_FORMAT_FALLBACK protocol=${output.protocol} PCM_unconfirmed -> AAC")
            radioAac = true
            vendorCheckAt = now + 20_000
            runCatching { startTransport() }.onFailure {
                trace("NETWORK_FORMAT_FALLBACK_FAILED ${it.message}")
            }
            return
        }
        // Counts one interruption when a new recovery window opens. allow() returning false ends
        // the session.
        if (!receiverRecovery.inProgress) networkInterruptions.incrementAndGet()
        if (!receiverRecovery.allow(now)) {
            fail("Receiver did not reconnect within 3 min")
            return
        }
        vendorCheckAt = now + 15_000
        popupTrouble()
        update { it.copy(status = "Reconnecting ${output.protocol}…", recovering = true) }
        runCatching {
            val receiver = device ?: return
            // LINKPLAY and BLUOS devices are found again through vendor rediscovery, and every
            // other device through UPnP discovery matched by id.
            val found = if (receiver.advertisedProtocol !in setOf(WifiNetworkProtocol.LINKPLAY, WifiNetworkProtocol.BLUOS)) {
                WifiUpnp.discover(this).firstOrNull { item -> item.id == receiver.id }
            } else WifiVendorDiscovery.rediscover(this, receiver)
            if (found != null) {
                val rebuilt = vendorAdapter(found)
                val playing = rebuilt.status() ?: NetworkPlayback(false)
                // The rebuilt adapter is asked what it plays. A foreign playing URI ends the
                // session, when this session played before or the receiver names a URI.
                if (
                    playing.playing && (playing.uri?.let { rebuilt.owns(it, currentUrl) } != true) &&
                    (vendorHasPlayed || playing.uri != null)
                ) {
                    fail("Receiver source changed · local playback restored")
                    return
                }
                val oldAddress = peer
                val newAddress = rebuilt.device.address
                // True when the local interface toward the new address is the host already in
                // currentUrl, meaning the existing origin is still reachable.
                val oldFeed = WifiLanNetwork.choose(this, newAddress)?.address?.hostAddress ==
                    URI(currentUrl).host
                device = found
                adapter = rebuilt
                peer = newAddress
                update { it.copy(receiver = found) }
                trace("NETWORK_REDISCOVERED protocol=${rebuilt.protocol} address_changed=${oldAddress != newAddress}")
                // Same address, same feed host and a live hub only need the play command sent
                // again. Otherwise the origin is rebuilt on the right interface.
                if (oldAddress == newAddress && oldFeed && hub != null) loadTransport()
                else startTransport()
            }
        }.onFailure { trace("NETWORK_RECOVERY_FAILED ${it.message}") }
    }

    /**
     * Traces the ICY request and title counters only when either changed since the last report.
     */
    private fun reportIcy(origin: WifiPcmHub) {
        val requests = origin.icyClients.get()
        val titles = origin.icyTitles.get()
        if (requests != reportedIcyRequests || titles != reportedIcyTitles) {
            trace("LIVE_RDS ICY_requested_connections=$requests StreamTitle_blocks_sent=$titles display_unverified")
            reportedIcyRequests = requests
            reportedIcyTitles = titles
        }
    }

    /**
     * Runs every 3 s on the control thread and branches by mode: RTP reports counters, vendor
     * adapters go to monitorVendor, radio mode watches HTTP delivery, Cast defers to an
     * asynchronous snapshot, and plain DLNA polls the AV transport. It is skipped while closing,
     * and while paused unless smartPcm is set.
     */
    private fun monitor() {
        if (closing || paused && !smartPcm) return
        if (rtpMode) {
            val stream = rtp ?: return
            update { state ->
                state.copy(
                    status = if (stream.packetsSent.get() > 0) "RTP transmitting · verify audio in VLC" else "Waiting for MASTER audio…",
                    bytes = stream.bytesSent.get(),
                    peak = stream.peak,
                    clients = 0,
                    transportDetails = "UDP packets ${stream.packetsSent.get()} · destination ${peer?.hostAddress}:$rtpPort\nRTP has no receiver acknowledgment; confirm sound on TV Box"
                )
            }
            return
        }
        adapter?.let { monitorVendor(it); return }
        if (np30RadioMode) {
            val origin = hub ?: return
            val sent = origin.bytesSent.get()
            if (cambridgePcmRds) reportIcy(origin)
            val now = SystemClock.elapsedRealtime()
            // Delivery counts as progress only with a connected client and more bytes than at the
            // last run.
            val progressed = origin.clientCount() > 0 && sent > lastBytes
            lastBytes = sent
            if (progressed) healthyAt = now
            if (progressed && !cambridgeDelivery) trace("CAMBRIDGE_HTTP_DELIVERY format=${origin.mime()} decoder_unverified")
            cambridgeDelivery = progressed
            cambridgeHadAudio = cambridgeHadAudio || progressed
            val clients = origin.clientCount()
            // A REQUESTED preset becomes due for retry or a NO_AUDIO verdict 18 s after the
            // request.
            val retryDue = mutable.value.cambridgePreset == WifiCambridgePresets.Result.REQUESTED &&
                SystemClock.elapsedRealtime() - cambridgeRequestedAt >= 18_000
            val retry = cambridgeRetry
            // A retry runs only when no byte was sent and no client is connected, and it is
            // cleared before running, so each stored action runs at most once. A failed retry maps
            // to WRITE_FAILED and restarts the 18 s timer.
            val finalStatus = if (retryDue && sent == 0L && clients == 0 && retry != null) {
                cambridgeRetry = null
                runCatching { retry() }.getOrDefault(WifiCambridgePresets.Result.WRITE_FAILED)
                    .also { cambridgeRequestedAt = SystemClock.elapsedRealtime() }
            } else WifiCambridgePresets.Result.NO_AUDIO
            // Once audio flows, a stored retry is dropped and the preset status is cleared.
            if (clients > 0 && sent > 0) cambridgeRetry = null
            update { state ->
                val preset = if (clients > 0 && sent > 0) null
                else if (state.cambridgePreset == WifiCambridgePresets.Result.REQUESTED && retryDue) finalStatus
                else state.cambridgePreset
                state.copy(
                    status = if (origin.clientCount() > 0 && sent > 0) "Cambridge radio stream sending · confirm sound" else "Cambridge: play TERAPHON Internet Radio preset",
                    bytes = sent,
                    peak = if (radioAac) capturePeak else origin.peak,
                    clients = origin.clientCount(), volume = softwareDeviceVolume,
                    streamUrl = currentUrl,
                    transportDetails = "Cambridge Internet Radio. URL: $currentUrl\nHTTP clients: ${origin.clientCount()} · bytes: $sent\n${origin.diagnostics()}\n${audioDiagnostics()}",
                    cambridgePreset = preset,
                    networkPlaying = progressed
                )
            }
            // After audio once flowed and then stalled for 15 s, rediscovery runs at most every 20
            // s. It restarts the origin and redeploys the preset only when the device address or
            // the local interface host changed.
            if (cambridgeHadAudio && now - healthyAt >= 15_000 && now >= cambridgeRediscoverAt) {
                cambridgeRediscoverAt = now + 20_000
                runCatching {
                    val receiver = device ?: return
                    val found = WifiUpnp.discover(this).firstOrNull {
                        receiver.id.isNotBlank() && it.id == receiver.id
                    } ?: return
                    val newIp = WifiLanNetwork.choose(this, found.address)?.address?.hostAddress ?: return
                    val oldIp = URI(currentUrl).host
                    if (found.address == peer && newIp == oldIp) return@runCatching
                    device = found
                    peer = found.address
                    update { it.copy(receiver = found) }
                    trace("CAMBRIDGE_REDISCOVERED new_address=${found.address.hostAddress}")
                    startTransport()
                    tryCambridgePreset(null, null)
                }.onFailure { trace("CAMBRIDGE_RECOVERY_FAILED ${it.javaClass.simpleName}") }
            }
            return
        }
        if (castMode) {
            // Only one snapshot request is pending at a time. The callback hops back to the
            // control thread before touching session fields.
            if (statusPending) return
            statusPending = true
            WifiCastController.snapshot { observed ->
                runCatching { control.execute {
                    statusPending = false
                    if (!closing) monitorCast(observed)
                } }.onFailure { statusPending = false }
            }
            return
        }
        val receiver = device ?: return
        try {
            if (hub == null && hls == null) error("Audio origin unavailable")
            // With call monitoring on, a non-null phase from smartControl counts as healthy and
            // selects the popup, and the stream URL and transport checks below are skipped.
            if (smartPcm) {
                callMonitor?.refresh()
                val reported = smartControl.sync(receiver, currentUrl, callAudio.phase)
                if (reported != null) {
                    healthyAt = SystemClock.elapsedRealtime()
                    receiverRecovery.reset()
                    when (reported) {
                        "RECOVERY" -> popupTrouble()
                        "TERAPHON_ACTIVE" -> popupPlaying(false)
                        "TERAPHON_PAUSED" -> popupPlaying(true)
                    }
                    val rendering = receiver.rendering
                    val receiverVolume = rendering?.let { service ->
                        runCatching {
                            WifiUpnp.soap(service, "GetVolume", "InstanceID" to "0", "Channel" to "Master")["CurrentVolume"]?.toIntOrNull()
                        }.getOrNull()
                    }
                    update { state ->
                        state.copy(
                            status = reported.replace('_', ' '),
                            bytes = hub?.bytesSent?.get() ?: 0L,
                            peak = hub?.peak ?: 0,
                            clients = hub?.clientCount() ?: 0,
                            volume = receiverVolume,
                            paused = reported == "TERAPHON_PAUSED",
                            transportDetails = audioDiagnostics(),
                            networkPlaying = reported == "TERAPHON_ACTIVE"
                        )
                    }
                    return
                }
                // Between calls or before the stream is ready the receiver is not polled, and
                // networkPlaying is cleared instead.
                if (callAudio.phase != TeraReceiverPhase.STREAM_READY) {
                    update { it.copy(networkPlaying = false) }
                    return
                }
            }
            // A different non-empty CurrentURI means the receiver moved to another source, so the
            // session ends.
            if (receiver.av.actions.contains("GetMediaInfo")) {
                val source = WifiUpnp.soap(receiver.av, "GetMediaInfo", "InstanceID" to "0")["CurrentURI"].orEmpty()
                if (source.isNotBlank() && source != currentUrl) {
                    fail("Receiver switched to another source · local playback restored")
                    return
                }
            }
            val transport = if (receiver.av.actions.contains("GetTransportInfo")) {
                WifiUpnp.soap(receiver.av, "GetTransportInfo", "InstanceID" to "0")["CurrentTransportState"].orEmpty()
            } else "unknown"
            if (transport == "PLAYING") popupPlaying(false)
            if (transport == "PAUSED_PLAYBACK") popupPlaying(true)
            // Devices flagged isTeraReceiver may sit paused or stopped by their own controls. That
            // counts as healthy rather than as an interruption.
            if (receiver.isTeraReceiver && transport in setOf("PAUSED_PLAYBACK", "STOPPED")) {
                healthyAt = SystemClock.elapsedRealtime()
                receiverRecovery.reset()
                update {
                    it.copy(
                        status = "Receiver $transport · use receiver controls to resume",
                        paused = transport == "PAUSED_PLAYBACK",
                        networkPlaying = false
                    )
                }
                return
            }
            val sent = if (useHls) hls!!.mediaBytesSent.get() else hub!!.bytesSent.get()
            if (radioAac) hub?.let { reportIcy(it) }
            // Playing requires the PLAYING state, byte growth since the last run and at least one
            // client.
            val playing = transport == "PLAYING" && sent > lastBytes &&
                ((if (useHls) hls?.clientCount() else hub?.clientCount()) ?: 0) > 0
            if (playing && !mutable.value.networkPlaying) {
                trace("NETWORK_PLAYBACK_CONFIRMED protocol=DLNA PCM=${!useHls && !radioAac}")
            }
            if (sent > lastBytes) {
                healthyAt = SystemClock.elapsedRealtime()
                receiverRecovery.reset()
                lastBytes = sent
            }
            // 15 s without byte growth throws into the recovery path below.
            if (SystemClock.elapsedRealtime() - healthyAt > 15_000L) error("Live stream interrupted")
            val rendering = receiver.rendering
            val receiverVolume = if (rendering != null && rendering.actions.contains("GetVolume")) {
                runCatching {
                    WifiUpnp.soap(rendering, "GetVolume", "InstanceID" to "0", "Channel" to "Master")["CurrentVolume"]?.toIntOrNull()
                }.getOrNull()
            } else null
            // Mute is read only from devices not flagged isTeraReceiver, and failures leave it
            // null.
            val receiverMuted = if (!receiver.isTeraReceiver && rendering != null && rendering.actions.contains("GetMute")) {
                runCatching {
                    WifiUpnp.soap(rendering, "GetMute", "InstanceID" to "0", "Channel" to "Master")["CurrentMute"]?.let { it == "1" }
                }.getOrNull()
            } else null
            update { state ->
                state.copy(
                    status = if (sent > 0L) "Sending master · receiver $transport" else "Waiting for receiver…",
                    bytes = sent,
                    peak = if (useHls) hls!!.peak else if (radioAac) capturePeak else hub!!.peak,
                    clients = if (useHls) hls!!.clientCount() else hub!!.clientCount(),
                    volume = receiverVolume ?: softwareDeviceVolume,
                    muted = receiverMuted,
                    transportDetails = "${audioDiagnostics()}\n${hls?.diagnostics().orEmpty()}\n${hub?.diagnostics().orEmpty()}",
                    recovering = false,
                    networkPlaying = playing
                )
            }
        } catch (error: Exception) {
            // Errors during a call are ignored entirely, because the call gate withholds audio and
            // no bytes flow.
            if (smartPcm && callAudio.phase == TeraReceiverPhase.CALL_START) return
            popupTrouble()
            if (!receiverRecovery.inProgress) networkInterruptions.incrementAndGet()
            if (!receiverRecovery.allow(SystemClock.elapsedRealtime())) {
                fail("Receiver did not reconnect within 3 min")
                return
            }
            update {
                it.copy(status = "Reconnecting · ${error.message}", recovering = true, networkPlaying = false)
            }
            // After updating the status, the recovery window still advances, but rediscovery waits
            // until the call gate reports the stream ready.
            if (smartPcm && callAudio.phase != TeraReceiverPhase.STREAM_READY) return
            // Same receiver: matching id, or matching location when no id is known.
            fun same(old: WifiUpnp.Device, candidate: WifiUpnp.Device) =
                old.id.isNotBlank() && candidate.id == old.id || old.id.isBlank() && candidate.location == old.location
            // The old location is described first. Failing that, UPnP discovery takes the first
            // matching device, and first() throws when none matches, which runCatching absorbs
            // until the next run.
            runCatching {
                val old = device ?: return
                val current = runCatching { WifiUpnp.describe(this, old.location) }.getOrNull()?.takeIf {
                    same(old, it)
                } ?: WifiUpnp.discover(this).first { same(old, it) }
                device = current
                peer = current.address
                if (current.av.actions.contains("GetMediaInfo")) {
                    val source = WifiUpnp.soap(current.av, "GetMediaInfo", "InstanceID" to "0")["CurrentURI"].orEmpty()
                    if (source.isNotBlank() && source != currentUrl) {
                        fail("Receiver source changed · local playback restored")
                        return
                    }
                }
                // The transport is restarted only if the window still allows it after the slow
                // lookups above.
                if (receiverRecovery.allow(SystemClock.elapsedRealtime())) startTransport()
            }
        }
    }

    /**
     * Runs on the control thread with a Cast snapshot. The checks run in order: user stop, session
     * lost or moved to another device, source change, settle wait, network change, reclaiming an
     * unowned session, media errors, then the playback watchdog, which chooses between recovery
     * and a status update.
     */
    private fun monitorCast(c: WifiCastState) {
        if (closing) return
        val slow = hls
        val sent = slow?.mediaBytesSent?.get() ?: 0L
        val now = SystemClock.elapsedRealtime()
        val progressed = sent > lastBytes
        if (progressed) lastBytes = sent
        if (c.userStopped) {
            markIntentionalStop()
            trace("CAST_USER_STOP")
            // Stopping is posted to the main thread, and markIntentionalStop keeps the user stop
            // from ending with a trouble notice.
            main.post { stopSelf() }
            return
        }
        val expectedCast = mutable.value.castTarget
        // A session on a device other than the chosen route counts as disconnected.
        if (!c.connected || expectedCast?.identity != null && c.sessionDeviceId != expectedCast.identity) {
            if (!castRecovery.inProgress) networkInterruptions.incrementAndGet()
            if (!castRecovery.allow(now)) { fail("Cast receiver did not reconnect within 3 min"); return }
            popupTrouble()
            update { it.copy(status = "Reconnecting Cast…", recovering = true, networkPlaying = false) }
            // Route reselection is attempted at most every 8 s, and its predicate aborts it once
            // the session ends.
            expectedCast?.identity?.let { id ->
                if (now >= castReselectAt) {
                    castReselectAt = now + 8_000
                    WifiCastController.recoverRoute(id) {
                        !closing && !deliberateStop && sessionEpoch.owns(sessionToken)
                    }
                }
            }
            return
        }
        // Owned media that is playing or paused sets whether recovery may autoplay.
        if (c.owned && (c.playing || c.paused)) {
            castPausedForRecovery = c.paused
            popupPlaying(c.paused)
        }
        if (c.contentId != null && c.contentId != currentUrl) {
            fail("Cast receiver changed source")
            return
        }
        // Status right after a reload is ignored until CAST_RECOVERY_SETTLE_MS has passed.
        if (now < castRecoverySettlesAt) return
        if (castRecovery.inProgress && !castRecovery.allow(now)) { fail("Cast receiver did not reconnect within 3 min"); return }
        // During recovery, when the receiver address or the local interface host differs from the
        // one in currentUrl, the origin is rebuilt on the new network, at most once per cooldown.
        // It is skipped while paused.
        if (castRecovery.inProgress && expectedCast?.identity != null && c.address != null && !castPausedForRecovery) {
            val receiver = runCatching { InetAddress.getByName(c.address) }.getOrNull()
            val local = receiver?.let { WifiLanNetwork.choose(this, it) }
            val targetFeed = runCatching { URI(currentUrl).host }.getOrNull()
            if (local != null && (slow == null || receiver != peer || local.address.hostAddress != targetFeed)) {
                val last = castRecoveryAt
                if (last == null || now - last >= CAST_RECOVERY_COOLDOWN_MS) {
                    castRecoveryAt = now
                    peer = receiver
                    runCatching { startTransport() }.onFailure { trace("CAST_NETWORK_CHANGED ${it.message}") }
                }
                return
            }
        }
        val origin = slow ?: return
        // An unowned session with no content while recovering means the receiver dropped our
        // media, so it is reloaded: at once the first time, then once per cooldown.
        if (castRecovery.inProgress && !c.owned && c.contentId == null) {
            val last = castRecoveryAt
            if (last == null) {
                tryCastRecovery(c, origin, now, "Cast session restored")
                return
            }
            if (now - last >= CAST_RECOVERY_COOLDOWN_MS) {
                tryCastRecovery(c, origin, now, "Cast session restored")
                return
            }
        }
        val stalled = when {
            c.terminalMediaError != null -> "Cast media error: ${c.terminalMediaError}"
            c.loadAccepted == false -> "Cast LOAD rejected (${c.loadStatusCode})"
            // Cast media status: player state 1 is idle, idle reason 4 is error.
            c.owned && c.playerState == 1 && c.idleReason == 4 -> "Cast decoder failed"
            else -> null
        }
        // Position still 0 but bytes flowing and playback reported within the last 6 s: the
        // playing timestamp stands in for receiver progress.
        val receiverMovedWhileIdle =
            c.receiverProgressPositionMs == 0L && progressed && c.receiverPlayingAtMs > 0 &&
                now - c.receiverPlayingAtMs <= 6_000 && c.playing
        // Progress counts only for our own media on this URL, otherwise 0 is passed to the
        // watchdog.
        val receiverProgressAt = if (c.owned && c.contentId == currentUrl) {
            if (receiverMovedWhileIdle) c.receiverPlayingAtMs else c.receiverProgressAtMs
        } else 0L
        if (stalled != null) {
            tryCastRecovery(c, origin, now, stalled)
            return
        }
        when (val watchdog = castPlaybackWatchdog.observe(now, receiverProgressAt, sent, c.connected, c.paused, c.playing)) {
            WifiCastPlaybackWatchdog.Decision.STARTUP_TIMEOUT ->
                tryCastRecovery(c, origin, now, "Cast did not report playback progress within 60 s")
            WifiCastPlaybackWatchdog.Decision.RECOVERY_TIMEOUT ->
                tryCastRecovery(c, origin, now, "Cast playback or audio delivery stopped progressing for 25 s")
            else -> {
                // The window resets only on real progress or on a deliberate pause of owned media.
                if (
                    (watchdog == WifiCastPlaybackWatchdog.Decision.ACTIVE && progressed) ||
                    c.owned && c.paused
                ) castRecovery.reset()
                update {
                    // networkPlaying needs an ACTIVE watchdog, owned media on this URL and at
                    // least one media byte sent. The volume shown is the device volume unless
                    // software volume has taken over.
                    it.copy(status = c.status, networkPlaying = watchdog == WifiCastPlaybackWatchdog.Decision.ACTIVE && c.owned && c.contentId == currentUrl && sent > 0,
                        canPause = c.canPause, canVolume = true,
                        canMute = c.canMute,
                        recovering = castRecovery.inProgress,
                        volume = if (c.canVolume && !useSoftwareCastVolume) c.volume else softwareDeviceVolume,
                        muted = if (c.canMute) c.muted else null,
                        paused = c.paused,
                        bytes = sent,
                        peak = origin.peak,
                        clients = origin.clientCount(),
                        transportDetails = "HLS playlists ${origin.manifestRequests.get()} · init ${origin.initRequests.get()} · audio segments ${origin.segmentRequests.get()}\n" +
                            "Receiver reports ${c.status} · ${c.positionMs / 1000.0} s\n" +
                            "Device ${c.volume}% · Media ${c.mediaVolume?.let { volume -> "$volume%" } ?: "unknown"} · Media muted ${c.mediaMuted ?: "unknown"}\n" +
                            "Watchdog $watchdog · remaining ${castPlaybackWatchdog.remainingMs()} ms · receiver progress ${c.receiverProgressPositionMs} ms @ ${c.receiverProgressAtMs} ms\n" +
                            "${audioDiagnostics()}\n${origin.diagnostics()}\n${eventLog()}"
                    )
                }
            }
        }
    }
    /**
     * Marks the session not playing, then returns without a reload when paused or stopped by the
     * user. The first attempt of a window counts an interruption, and the session fails once the
     * window is exhausted. A reload happens only when connected, castReady, and 8 s after the last
     * one. For example, after a reload at t=100 s, status is ignored until 106 s and the next
     * reload may come at 108 s.
     */
    private fun tryCastRecovery(
        c: WifiCastState,
        origin: WifiHlsHub,
        now: Long,
        reason: String
    ) {
        update { it.copy(networkPlaying = false) }
        if (c.paused || c.userStopped) return
        if (!castRecovery.inProgress) networkInterruptions.incrementAndGet()
        if (!castRecovery.allow(now)) { fail("Cast audio did not recover within 3 min"); return }
        if (!c.connected || !origin.castReady()) return
        val last = castRecoveryAt
        if (last != null && now - last < CAST_RECOVERY_COOLDOWN_MS) return
        val url = currentUrl
        castRecoveryAt = now
        castRecoverySettlesAt = now + CAST_RECOVERY_SETTLE_MS
        castPlaybackWatchdog.begin(now)
        trace("CAST_RELOAD_EXISTING_ORIGIN reason=$reason")
        popupTrouble()
        update { it.copy(status = "Recovering Cast audio…", recovering = true) }
        // Reloads the existing HLS origin and URL. Autoplay is skipped if the user had paused, and
        // the predicate aborts once the session ends or the origin changes.
        WifiCastController.recoverLive(
            url,
            origin.artworkUrl(),
            mutable.value.castTarget?.identity,
            !castPausedForRecovery,
            { !closing && !deliberateStop && hls === origin }
        )
    }

    /**
     * Handles UI actions. Preset deploy and evidence run on the control thread. Cast resume,
     * reconnect, volume, mute and pause go straight to the Cast controller. Volume falls back to
     * software gain when no receiver volume path exists. Everything else runs SOAP calls on the
     * control thread and reports failures in the status.
     */
    private fun command(action: String, value: Int) {
        if (closing) return
        if (action == "deploy-preset") {
            control.execute {
                if (!closing && !deliberateStop && np30RadioMode && currentUrl.isNotBlank()) tryCambridgePreset(null, null, true)
            }
            return
        }
        if (action == "record-evidence") {
            control.execute { if (!closing) recordEvidence() }
            return
        }
        if (castMode && action in setOf("resume", "reconnect")) {
            castPausedForRecovery = false
            if (action == "resume") WifiCastController.resumeOwnedPaused() else WifiCastController.command("resume")
            return
        }
        // Software gain applies when the receiver offers no usable volume control.
        if (action == "volume" && !(castMode && !useSoftwareCastVolume && WifiCastController.state.value.canVolume ||
                !castMode && !np30RadioMode && adapter == null && device?.rendering?.actions?.containsAll(setOf("SetVolume", "GetVolume")) == true)) {
            // Once Cast volume falls back to software it stays there, so later volume actions keep
            // bypassing the receiver.
            if (castMode) useSoftwareCastVolume = true
            // For example, 150 becomes 100 and -5 becomes 0. The capture thread applies it from
            // its next block.
            softwareDeviceVolume = value.coerceIn(0, 100)
            update { it.copy(volume = softwareDeviceVolume) }
            return
        }
        if (castMode && action in setOf("volume", "mute", "pause")) {
            // Recorded before the command, so recovery does not autoplay over a user pause.
            if (action == "pause") castPausedForRecovery = true
            WifiCastController.command(action, value)
            return
        }
        control.execute {
            if (closing) return@execute
            try {
                val receiver = device ?: return@execute
                var muted: Boolean? = null
                when (action) {
                    "pause" -> {
                        // Smart control is tried first. A null result, or smartPcm being off,
                        // falls back to a SOAP Pause, and hub clients are dropped either way.
                        if (!smartPcm || smartControl.manual(receiver, currentUrl, true) == null) {
                            WifiUpnp.soap(receiver.av, "Pause", "InstanceID" to "0")
                        }
                        paused = true
                        hub?.resetClients()
                        update { it.copy(
                            status = "Receiver paused · TERAPHON transport continues",
                            paused = true,
                            networkPlaying = false
                        ) }
                    }
                    "resume" -> {
                        paused = false
                        // Resume restarts the transport unless smart control handled it or radio
                        // mode is active, where the receiver pulls the stream itself.
                        if (smartPcm && smartControl.manual(receiver, currentUrl, false) != null || np30RadioMode) Unit
                        else startTransport()
                    }
                    "reconnect" -> {
                        paused = false
                        // Reconnect rebuilds the origin and resends the play command, except in
                        // radio mode.
                        if (!np30RadioMode) startTransport()
                    }
                    "volume" -> WifiUpnp.soap(receiver.rendering ?: error("No receiver volume"), "SetVolume", "InstanceID" to "0", "Channel" to "Master", "DesiredVolume" to value.coerceIn(0, 100).toString())
                    "mute" -> {
                        muted = if (receiver.isTeraReceiver) {
                            TeraReceiverOutputMute.set(receiver, value != 0)
                        } else {
                            val service = receiver.rendering ?: error("No receiver mute")
                            WifiUpnp.soap(service, "SetMute", "InstanceID" to "0", "Channel" to "Master", "DesiredMute" to if (value == 0) "0" else "1")
                            WifiUpnp.soap(service, "GetMute", "InstanceID" to "0", "Channel" to "Master")["CurrentMute"] == "1"
                        }
                        // The mute state read back must match the request, or the action is
                        // reported as failed.
                        check(muted == (value != 0)) { "Receiver did not confirm mute" }
                    }
                }
                if (action == "volume") update { it.copy(volume = value.coerceIn(0, 100)) }
                if (action == "mute") {
                    val confirmed = muted
                    update { it.copy(muted = confirmed, status = if (confirmed == true) "Receiver output MUTED" else "Receiver output UNMUTED") }
                }
            } catch (error: Exception) {
                trace("RECEIVER_COMMAND_FAILED action=$action error=${error.message}")
                update { it.copy(status = "Receiver command failed: ${error.message}") }
            }
        }
    }

    /**
     * Records the reason together with the current phase, shows the terminal popup, sets the
     * status, then posts stopSelf to the main thread. It is called from the capture, control and
     * main threads, and onDestroy turns terminalMessage into the final status.
     */
    private fun fail(message: String) {
        trace("STOP_REASON phase=${phase()} $message")
        terminalMessage = message
        popupTrouble(terminal = true)
        update { it.copy(status = message) }
        main.post { stopSelf() }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Marked deliberate before stopping, so removing the task ends without a trouble notice.
        markIntentionalStop()
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    /**
     * closing is set first so the capture loop, callbacks and update() go quiet. Because update()
     * no longer writes after this, the final state is written directly under the lock. Blocking
     * cleanup is queued on the control executor, and shutdown() lets that queued task finish while
     * the periodic monitor tasks are cancelled.
     */
    override fun onDestroy() {
        closing = true
        if (sessionEpoch.owns(sessionToken)) {
            WifiLocalMonitor.restore(this)
        }
        if (castMode) WifiCastController.keepDiscovery(this, false)
        callMonitor?.close()
        nativeOutputs?.close()
        // Cleared only if no newer instance has registered, under the same lock onCreate uses.
        synchronized(mutable) { if (instance === this) instance = null }
        val finishedEvidence = "${audioDiagnostics()}\nCast: ${WifiCastController.state.value}\n${hls?.diagnostics().orEmpty()}\n${hub?.diagnostics().orEmpty()}\n${mutable.value.transportDetails}\n${eventLog()}"
        synchronized(mutable) {
            if (sessionEpoch.owns(sessionToken)) {
                val terminal = mutable.value
                // The popup notice and receiver survive only when the session ended through fail()
                // and not by a deliberate stop.
                val death = terminal.popupNotice.takeIf { !deliberateStop && terminalMessage != null }
                mutable.value = WifiMasterState(
                    receiver = terminal.receiver.takeIf { death != null },
                    status = terminalMessage ?: "Disconnected · local playback restored",
                    protocol = terminal.protocol,
                    transportDetails = finishedEvidence,
                    popupNotice = death
                )
            }
        }
        if (castMode) WifiCastController.disconnectOwned(currentUrl)
        diagnostic?.close()
        diagnostic = null
        hub?.close()
        hls?.close()
        rtp?.close()
        // The recorder is stopped here as well, so the capture loop can leave its blocking read
        // before the queued join.
        runCatching { recorder?.stop() }
        control.execute {
            runCatching { File(cacheDir, "wifi-last-session.txt").writeText(finishedEvidence) }
            nativeOutputs?.close(); nativeOutputs = null
            hub?.close(); hub = null
            hls?.close(); hls = null
            rtp?.close(); rtp = null
            encoder?.close(); encoder = null
            runCatching { recorder?.stop() }
            runCatching { captureThread?.join(1_000) }
            runCatching { recorder?.release() }
            recorder = null
            runCatching { projection?.stop() }
            projection = null
            runCatching { if (wake?.isHeld == true) wake?.release() }
            wake = null
            runCatching { if (wifiLock?.isHeld == true) wifiLock?.release() }
            wifiLock = null
            // The receiver is stopped only while it still plays this session's URL, so a source
            // the user already switched to is left alone.
            val receiver = device
            runCatching {
                val activeAdapter = adapter
                if (activeAdapter != null) {
                    val uri = activeAdapter.status()?.uri
                    if (uri != null && activeAdapter.owns(uri, currentUrl)) {
                        activeAdapter.stop()
                    }
                } else if (!nativeMode && !np30RadioMode && receiver?.av?.actions?.contains("GetMediaInfo") == true &&
                    WifiUpnp.soap(receiver.av, "GetMediaInfo", "InstanceID" to "0")["CurrentURI"] == currentUrl
                ) {
                    WifiUpnp.soap(receiver.av, "Stop", "InstanceID" to "0")
                }
            }
        }
        control.shutdown()
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): Nothing? = null

    companion object {
        /**
         * Quiet time after a Cast reload before status is judged again.
         */
        private const val CAST_RECOVERY_SETTLE_MS = 6_000L
        /**
         * Minimum spacing between Cast reloads or Cast network restarts.
         */
        private const val CAST_RECOVERY_COOLDOWN_MS = 8_000L
        private const val STOP = "STOP"
        /**
         * The running service, if any. Companion calls below do nothing when it is null.
         */
        @Volatile private var instance: WifiMasterService? = null
        /**
         * Master level 0..100 that the capture thread multiplies into the PCM gain, shared by all
         * sessions.
         */
        private val masterLevel = MutableStateFlow(100)
        internal val masterVolume: StateFlow<Int> = masterLevel.asStateFlow()
        /**
         * Shared state across instances, and also the lock for state writes, session ownership and
         * instance registration.
         */
        private val mutable = MutableStateFlow(WifiMasterState())
        internal val state: StateFlow<WifiMasterState> = mutable.asStateFlow()
        private val evidence = MutableStateFlow<File?>(null)
        internal val diagnosticFile: StateFlow<File?> = evidence.asStateFlow()
        /**
         * Issues the session tokens checked by update() and onDestroy.
         */
        private val sessionEpoch = WifiSessionEpoch()

        /**
         * Restores the saved level, defaulting to 100 and clamped to 0..100.
         */
        internal fun readMasterVolume(context: Context) {
            masterLevel.value = context.getSharedPreferences("wifi_master_levels", Context.MODE_PRIVATE)
                .getInt("master", 100).coerceIn(0, 100)
        }

        /**
         * The capture thread picks up the new level from its next block. The value is persisted
         * only when save is true.
         */
        internal fun setMasterVolume(context: Context, value: Int, save: Boolean = false) {
            masterLevel.value = value.coerceIn(0, 100)
            if (save) context.getSharedPreferences("wifi_master_levels", Context.MODE_PRIVATE)
                .edit().putInt("master", masterLevel.value).apply()
        }

        internal fun setNativeVolume(id: String, value: Int) { instance?.nativeOutputs?.setVolume(id, value) }

        /**
         * Returns false when no native session is running, so the caller knows the device was not
         * added.
         */
        internal fun addNativeReceiver(device: WifiUpnp.Device): Boolean {
            val outputs = instance?.nativeOutputs ?: return false
            outputs.add(device)
            return true
        }

        internal fun removeNativeReceiver(id: String) { instance?.nativeOutputs?.remove(id) }

        internal fun networkMetrics(): WifiAudioLinkMetrics? = instance?.networkMetrics()

        internal fun traceReceiver(message: String) { instance?.trace(message) }

        internal fun receiverCommand(action: String, value: Int = 0) {
            instance?.command(action, value)
        }

        /**
         * Marks the stop as deliberate before stopping, so the session ends without a trouble
         * notice.
         */
        internal fun disconnect(context: Context) {
            instance?.markIntentionalStop()
            context.stopService(Intent(context, WifiMasterService::class.java))
        }

        /**
         * Reads the shared state even when no instance is running, so after a session it returns
         * the final status and evidence text written by onDestroy, with empty diagnostics and
         * events.
         */
        internal fun connectionReport(): String {
            val current = state.value
            val status = current.status
            val details = current.transportDetails
            val slow = instance?.hls?.diagnostics().orEmpty()
            val audio = instance?.hub?.diagnostics().orEmpty()
            val events = instance?.eventLog().orEmpty()
            return "TERAPHON 0.2.249 CAST REPORT\nStatus: $status\n$details\n$slow\n$audio\n$events\nCast sender: ${WifiCastController.state.value}\nReceiver status and socket writes do not prove audible output."
        }
    }

}
