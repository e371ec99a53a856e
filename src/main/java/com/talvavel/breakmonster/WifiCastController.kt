/*
 * Drives a Google Cast receiver for a local audio source: it discovers routes through MediaRouter,
 * connects by selecting a route, loads receiver media, sends volume, mute, pause and resume
 * commands, and publishes all it learns as one WifiCastState flow. The public entry points either
 * post to the main looper or check that they run on it, so the mutable fields below are read and
 * written on the main thread. Session listener events, RemoteMediaClient callbacks, command
 * results and load results all lead into refreshSession, which rebuilds the state from the current
 * session's media status. Ownership of receiver media is kept in ownedUrl, pendingUrl, ownedMaster
 * and ownedSession. A load sets them; a failed load, select and disconnectOwned clear them and
 * bump mediaGeneration so that callbacks from an older load stop acting. Connect attempts are
 * numbered by requestGeneration, which select returns as a token for cancelConnect and publishes
 * as connectAttempt.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object WifiCastController {
    /**
     * Main-looper handler that entry points called from other threads post their work to.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Executor handed to CastContext.getSharedInstance for its initialization work.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mutable = MutableStateFlow(WifiCastState())
    val state: StateFlow<WifiCastState> = mutable.asStateFlow()
    private var cast: CastContext? = null
    private var router: MediaRouter? = null
    /**
     * Last status signature traced by refreshSession. A receiver trace is written only when the
     * signature changes, and load empties it so the first status after each load is always traced.
     */
    private var lastReceiverTrace = ""
    /**
     * Receiver-reported playing and progress times for the owned master URL. They are published as
     * receiverPlayingAtMs, receiverProgressAtMs and receiverProgressPositionMs.
     */
    private val playbackEvidence = WifiCastPlaybackWatchdog.Evidence()
    /**
     * At most one progress status query runs at a time. The sequence numbers the queries so that a
     * completion from an older query cannot clear the flag of a newer one.
     */
    private var statusQueryInFlight = false
    private var statusQuerySequence = 0L
    /**
     * Reset to -1 on each load, so any non-negative position passes the error-clearing test in
     * refreshSession.
     */
    private var errorPositionMs = -1L
    /**
     * The client and session the media callback and volume listener are registered on. attach
     * replaces all three together.
     */
    private var mediaCallback: RemoteMediaClient.Callback? = null
    private var attached: RemoteMediaClient? = null
    private var attachedSession: CastSession? = null
    /**
     * URL of the last media this controller loaded, kept until a failed load, select or
     * disconnectOwned clears it.
     */
    private var ownedUrl: String? = null
    /**
     * Set on load and cleared once the receiver reports this URL. While it differs from the
     * receiver's content, refreshSession publishes only a loading state.
     */
    private var pendingUrl: String? = null
    /**
     * True for live master loads and false for probes. Only master loads gate commands, keep
     * playback evidence and start a now-playing channel.
     */
    private var ownedMaster = false
    private var ownedSession: CastSession? = null
    /** Incremented whenever owned media is loaded or released. */
    private var mediaGeneration = 0L
    /**
     * Connect bookkeeping. connectDeviceId, when set, limits which device's session may complete
     * the attempt in onReady.
     */
    private var connecting = false
    private var connectTarget: String? = null
    private var connectDeviceId: String? = null
    /**
     * Counts connect attempts. select returns the new value, and cancelConnect bumps it so a
     * cancelled token no longer matches.
     */
    private var requestGeneration = 0L
    /**
     * Guards against starting CastContext initialization twice while the first request is pending.
     */
    private var initializing = false
    /**
     * Route scanning stays on while either the UI (wantedScan) or a service (serviceScan) wants
     * it. observing records whether the router callback is registered.
     */
    private var wantedScan = false
    private var serviceScan = false
    private var observing = false
    private var preferences: SharedPreferences? = null
    /** Keeps the receiver's title and queue with the playing track while the owned live load plays. */
    private var nowPlaying: CastNowPlayingChannel? = null
    /**
     * Persists and publishes the device that last played owned master media. Blank or missing
     * device IDs are ignored, and an unchanged ID causes no write.
     */
    private fun rememberPlayingMaster(session: CastSession) {
        val deviceId = session.castDevice?.deviceId?.takeIf(String::isNotBlank) ?: return
        if (mutable.value.lastMasterDeviceId == deviceId) return
        // A failing preferences write is swallowed; the state still gets the new ID.
        runCatching {
            preferences?.edit()?.putString("last_playing_cast_device_id", deviceId)?.apply()
        }
        mutable.value = mutable.value.copy(lastMasterDeviceId = deviceId)
    }
    /**
     * Starts evidence over for a new owner, or for none. Clearing the flag lets a new query start
     * at once. Bumping the sequence makes a still-pending completion skip its flag update at the
     * end of requestProgressStatus.
     */
    private fun resetPlaybackEvidence(ownedUrl: String?) {
        playbackEvidence.reset(ownedUrl)
        statusQueryInFlight = false
        statusQuerySequence += 1
    }
    /** Resumes a paused receiver item that this controller owns. */
    fun resumeOwnedPaused() {
        main.post {
            // Resumes only while the owned master item is both owned and paused in the published
            // state. Otherwise the call does nothing.
            if (!ownedMaster || ownedUrl == null || !mutable.value.owned ||
                !mutable.value.paused) return@post
            command("resume")
        }
    }
    /** True when [session] is the current Cast session, or the attached one while
     * no session is current. */
    private fun sessionIsCurrent(session: CastSession): Boolean {
        val current = cast?.sessionManager?.currentCastSession
        return current == session || (current == null && attachedSession == session)
    }
    /**
     * Matches only routes able to run the default media receiver application.
     */
    private val selector = MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)).build()
    private val volumeListener = object : Cast.Listener() {
        // Session volume or mute changes on the receiver refresh the published volume fields.
        override fun onVolumeChanged() {
            refreshSession()
        }
    }
    private val routeCallback = object : MediaRouter.Callback() {
        // Any route change rebuilds the whole published route list.
        override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) { refreshRoutes() }
        override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) { refreshRoutes() }
        override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) { refreshRoutes() }
    }
    /**
     * Every handler ignores sessions that are not the current one, so late events from a replaced
     * session cannot overwrite the state.
     */
    private val sessions = object : SessionManagerListener<CastSession> {
        override fun onSessionStarting(session: CastSession) {
            mutable.value = mutable.value.copy(status = "Connecting…", error = null)
        }
        override fun onSessionStarted(session: CastSession, sessionId: String) { onReady(session) }
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) { onReady(session) }
        // Completes a connect once the framework session is connected and current.
        private fun onReady(session: CastSession) {
            if (!session.isConnected) return
            val current = cast?.sessionManager?.currentCastSession
            if (current != session) return
            // When select or recoverRoute recorded a device ID, a session on another device does
            // not complete the attempt.
            if (connectDeviceId != null && session.castDevice?.deviceId != connectDeviceId) return
            connecting = false
            attach(session)
            // A resumed session that still plays the owned URL becomes the owned session again.
            if (ownedUrl != null && session.remoteMediaClient?.mediaInfo?.contentId == ownedUrl) {
                ownedSession = session
            }
            val route = router?.selectedRoute?.id
            // connectAttempt carries the latest request number, so a caller can match it with the
            // token returned by select. While an owned URL exists, the load's status and error are
            // kept.
            val request = requestGeneration
            mutable.value = mutable.value.copy(
                connected = true,
                routeId = route,
                status = if (ownedUrl != null) mutable.value.status else "Cast connected",
                error = if (ownedUrl != null) mutable.value.error else null,
                connectReady = true,
                connectAttempt = request
            )
            connectTrace("CAST_SDK_SESSION_READY route=$route")
        }
        override fun onSessionStartFailed(session: CastSession, error: Int) {
            val current = cast?.sessionManager?.currentCastSession
            // Unlike onReady, a null current session also counts as this session here.
            if (current != null && current != session) return
            connecting = false
            mutable.value = mutable.value.copy(
                status = "Cast connection failed",
                error = "Cast SDK error $error",
                connectReady = false
            )
            connectTrace("CAST_SDK_START_FAILED code=$error")
        }
        override fun onSessionEnded(session: CastSession, error: Int) {
            val current = cast?.sessionManager?.currentCastSession
            if (current != null && current != session) return
            // The end counts as a failed connect only while connecting and on the target device,
            // or when no target device is known.
            val failedConnect = connecting &&
                (connectDeviceId == null || session.castDevice?.deviceId == connectDeviceId)
            if (failedConnect) {
                connecting = false
            }
            // Detaches callbacks only from the ending session and closes the now-playing channel.
            if (attachedSession == session) attach(null)
            nowPlaying?.close()
            nowPlaying = null
            mutable.value = mutable.value.copy(
                connected = false,
                status = "Cast disconnected",
                error = if (failedConnect) "Cast session ended before connection ($error)" else mutable.value.error,
                connectReady = false
            )
            connectTrace("CAST_SDK_SESSION_ENDED code=$error")
        }
        override fun onSessionResuming(session: CastSession, sessionId: String) {
            if (!sessionIsCurrent(session)) return
            mutable.value = mutable.value.copy(status = "Reconnecting…")
        }
        override fun onSessionResumeFailed(session: CastSession, error: Int) {
            if (!sessionIsCurrent(session)) return
            connecting = false
            mutable.value = mutable.value.copy(
                status = "Cast reconnect failed",
                error = "Cast SDK error $error",
                connectReady = false
            )
        }
        // Nothing to do until the session has actually ended.
        override fun onSessionEnding(session: CastSession) {}
        override fun onSessionSuspended(session: CastSession, reason: Int) {
            if (!sessionIsCurrent(session)) return
            mutable.value = mutable.value.copy(
                connected = false,
                status = "Cast suspended",
                connectReady = false
            )
        }
    }
    /**
     * Publishes enabled, non-default routes that match the selector. Host address and device ID
     * come from the CastDevice in the route extras and may be null. routeId follows the router's
     * selection only while connected.
     */
    private fun refreshRoutes() {
        mutable.value = mutable.value.copy(
            routes = (router?.routes.orEmpty()).filter { !it.isDefault && it.isEnabled && it.matchesSelector(selector) }
                .map { route ->
                    val device = route.extras?.let(CastDevice::getFromBundle)
                    WifiCastRoute(route.id, route.name, device?.inetAddress?.hostAddress, device?.deviceId)
                },
            routeId = if (mutable.value.connected) router?.selectedRoute?.id else mutable.value.routeId
        )
    }
    fun startDiscovery(context: Context) {
        // Throws IllegalStateException when called off the main thread.
        check(Looper.myLooper() == Looper.getMainLooper())
        // Preferences are opened once. The last playing device ID is published from them, and
        // failures leave preferences null.
        if (preferences == null) runCatching {
            preferences = context.applicationContext.getSharedPreferences("teraphon_cast", Context.MODE_PRIVATE)
            mutable.value = mutable.value.copy(lastMasterDeviceId = preferences?.getString("last_playing_cast_device_id", null))
        }
        wantedScan = true
        // With a CastContext already present, only scanning needs to start.
        if (cast != null) {
            beginRoutes(context)
            refreshRoutes()
            return
        }
        if (initializing) return
        initializing = true
        runCatching {
            // The success listener registers the session listener, attaches any session already
            // current and starts scanning only if discovery is still wanted. stopDiscovery may
            // have run while initialization was pending.
            CastContext.getSharedInstance(context.applicationContext, executor)
                .addOnSuccessListener { castContext ->
                    initializing = false
                    cast = castContext
                    castContext.sessionManager.addSessionManagerListener(sessions, CastSession::class.java)
                    mutable.value = mutable.value.copy(ready = true, status = "Cast ready", error = null)
                    attach(castContext.sessionManager.currentCastSession)
                    if (wantedScan || serviceScan) beginRoutes(context)
                }
                .addOnFailureListener {
                    initializing = false
                    mutable.value = mutable.value.copy(status = "Cast unavailable", error = it.message)
                }
        }.onFailure {
            initializing = false
            mutable.value = mutable.value.copy(status = "Cast unavailable", error = it.message)
        }
    }
    private fun beginRoutes(context: Context) {
        // Prevents registering the same router callback twice.
        if (observing) return
        router = MediaRouter.getInstance(context.applicationContext).also {
            it.addCallback(
                selector,
                routeCallback,
                MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN or MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY
            )
        }
        observing = true
        refreshRoutes()
    }
    fun stopDiscovery() {
        // Scanning continues while a service still asks for it.
        wantedScan = false
        endRoutesIfIdle()
    }
    /** Keeps route discovery running on behalf of a service while [keep] is true. */
    fun keepDiscovery(context: Context, keep: Boolean) {
        main.post {
            serviceScan = keep
            if (keep) beginRoutes(context) else endRoutesIfIdle()
        }
    }
    private fun endRoutesIfIdle() {
        // Unregisters only when neither the UI nor a service wants scanning. The router instance
        // is kept.
        if (!wantedScan && !serviceScan) {
            router?.removeCallback(routeCallback)
            observing = false
        }
    }
    /** Reselects the route of [deviceId] when no Cast session is connected. */
    fun recoverRoute(deviceId: String, stillActive: () -> Boolean) {
        main.post {
            // Does nothing when the caller no longer needs recovery or a session is already
            // connected.
            if (!stillActive() || cast?.sessionManager?.currentCastSession?.isConnected == true) return@post
            // Rebuilds the route list first so the lookup by device identity sees current routes.
            refreshRoutes()
            val restored = mutable.value.routes.firstOrNull { it.identity == deviceId } ?: return@post
            val routeId = restored.id ?: return@post
            val route = router?.routes?.firstOrNull {
                it.id == routeId && it.isEnabled && it.matchesSelector(selector)
            } ?: return@post
            // Sets the connect target so onReady accepts only this device. A failing select is
            // ignored.
            connectTarget = routeId
            connectDeviceId = deviceId
            runCatching { route.select() }
        }
    }
    fun select(id: String): Long {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Refused while a local audio stream is active.
        if (WifiMasterService.state.value.active) {
            mutable.value = mutable.value.copy(
                controlError = "Disconnect the active audio stream first"
            )
            // Returns 0 without starting an attempt or changing requestGeneration.
            return 0L
        }
        // Selecting a route drops ownership of any earlier load. The mediaGeneration bump makes
        // that load's pending result callback return early.
        ownedUrl = null
        pendingUrl = null
        ownedMaster = false
        ownedSession = null
        mediaGeneration += 1L
        resetPlaybackEvidence(null)
        mutable.value = mutable.value.copy(
            receiverPlayingAtMs = 0L,
            receiverProgressAtMs = 0L,
            receiverProgressPositionMs = 0L,
        )
        val generation = requestGeneration + 1L
        requestGeneration = generation
        // The route must still exist, be enabled and match the selector.
        val route = router?.routes?.firstOrNull { it.id == id && it.isEnabled && it.matchesSelector(selector) }
        if (route == null) {
            connecting = false
            // Publishes the attempt number with connectReady false, so a caller waiting on this
            // token sees it resolved as failed.
            mutable.value = mutable.value.copy(
                error = "Cast device unavailable",
                connectAttempt = generation,
                connectReady = false
            )
            return generation
        }
        connecting = true
        connectTarget = id
        // May be null when the route extras carry no CastDevice. Then only the route ID can match
        // the current session.
        connectDeviceId = route.extras?.let(CastDevice::getFromBundle)?.deviceId
        mutable.value = mutable.value.copy(status = "Connecting…", error = null, connectAttempt = generation, connectReady = false)
        val current = cast?.sessionManager?.currentCastSession
        val currentRoute = router?.selectedRoute?.id
        // Already connected to the requested route, or to the same device under another route ID:
        // the existing session is reused instead of being selected again. For example, with route
        // "A" selected and select("A") called, connectReady becomes true at once.
        val sameVerifiedTarget = current?.isConnected == true &&
            (currentRoute == id || (connectDeviceId != null &&
                current.castDevice?.deviceId == connectDeviceId))
        if (sameVerifiedTarget) {
            connecting = false
            attach(current)
            mutable.value = mutable.value.copy(
                connected = true,
                routeId = id,
                status = "Cast connected",
                connectReady = true
            )
            return generation
        }
        // A successful select only starts the connect; onReady or the failure handlers finish it.
        runCatching { route.select() }.onFailure {
            connecting = false
            mutable.value = mutable.value.copy(
                status = "Cast connection failed",
                error = it.message ?: "Cast route selection failed",
                connectReady = false
            )
        }
        return generation
    }
    fun cancelConnect(token: Long) {
        main.post {
            // Only the latest token can cancel, and only before the session is ready. Bumping
            // requestGeneration means a later onReady publishes a newer connectAttempt, so the
            // cancelled token never matches it.
            if (token != requestGeneration || mutable.value.connectReady) return@post
            requestGeneration += 1L
            connecting = false
            mutable.value = mutable.value.copy(
                status = "Connection cancelled",
                error = "Connection cancelled",
                connectReady = false
            )
        }
    }
    private fun connectTrace(message: String) {
        // Writes to logcat and to the service's receiver trace.
        Log.i("TERAPHON_CAST_CONNECT", message)
        WifiMasterService.traceReceiver(message)
    }
    /**
     * Moves the media callback and the volume listener from the previous session to this one. With
     * the same client and session, it only refreshes the state.
     */
    private fun attach(session: CastSession?) {
        val client = session?.remoteMediaClient
        if (attached == client && attachedSession == session) return refreshSession()
        mediaCallback?.let { attached?.unregisterCallback(it) }
        attachedSession?.removeCastListener(volumeListener)
        attachedSession = session
        attached = client
        session?.addCastListener(volumeListener)
        // The callback captures this client and session, so updates arriving after a later attach
        // are not treated as receiver updates.
        mediaCallback = object : RemoteMediaClient.Callback() {
            override fun onStatusUpdated() {
                // Status from the still-attached client counts as a receiver update.
                refreshSession(
                    receiverUpdate = attached === client && attachedSession === session
                )
                // The now-playing channel sees every status together with whether it came from the
                // attached client.
                client?.mediaStatus?.let { nowPlaying?.observe(it, attached === client && attachedSession === session) }
            }
            override fun onMetadataUpdated() { refreshSession() }
            override fun onQueueStatusUpdated() { refreshSession() }
            override fun onPreloadStatusUpdated() { refreshSession() }
            override fun onSendingRemoteMediaRequest() { refreshSession() }
        }
        // With a null client the callback object is kept but not registered.
        client?.registerCallback(mediaCallback!!)
        refreshSession()
    }
    /**
     * Rebuilds the state from the current session in three cases: no connected session, a load
     * still pending, or a full status.
     */
    private fun refreshSession(receiverUpdate: Boolean = false) {
        val session = cast?.sessionManager?.currentCastSession
        if (session?.isConnected != true) {
            // Without a connected session, every media and control field is cleared.
            mutable.value = mutable.value.copy(connected = false, status = "Cast disconnected", contentId = null, canPause = false, canVolume = false, canMute = false, paused = false, playing = false, positionMs = 0L, mediaVolume = null, mediaMuted = null, owned = false, connectReady = false, sessionDeviceId = null)
            return
        }
        val client = session.remoteMediaClient
        val status = client?.mediaStatus
        val statusContentId = status?.mediaInfo?.contentId
        // True only when this controller loaded this exact URL on this exact
        // CastSession and the receiver reports the same URL.
        val owned = ownedMaster && ownedSession === session &&
            ownedUrl != null && statusContentId == ownedUrl
        // After a load, the receiver may still report the previous content. Until it reports
        // pendingUrl, a loading state is published and no playback evidence is recorded.
        if (pendingUrl != null && statusContentId != pendingUrl) {
            mutable.value = mutable.value.copy(connected = true, routeId = router?.selectedRoute?.id, status = "Loading audio…", contentId = null, canPause = false, canVolume = false, canMute = false, playing = false, mediaVolume = null, mediaMuted = null, owned = false, sessionDeviceId = session.castDevice?.deviceId)
            return
        }
        pendingUrl = null
        // Interpolated position from the client, used for positionMs, the trace and the error
        // test.
        val rawPositionMs = client?.approximateStreamPosition ?: 0L
        // Evidence uses the receiver-reported position, not the interpolated one.
        playbackEvidence.observe(
            if (owned) ownedUrl else null,
            status?.currentItemId ?: MediaQueueItem.INVALID_ITEM_ID,
            SystemClock.elapsedRealtime(),
            status?.playerState == MediaStatus.PLAYER_STATE_PLAYING,
            status?.streamPosition ?: 0L,
            receiverUpdate
        )
        val state = status?.playerState
        val reason = status?.idleReason
        val media = status?.streamVolume
        val mediaMuted = status?.isMute
        // The signature leaves out position, so progress alone does not write a trace line.
        val snapshot = "$mediaGeneration|$state|$reason|$statusContentId|$media|$mediaMuted"
        if (ownedUrl != null && snapshot != lastReceiverTrace) {
            lastReceiverTrace = snapshot
            WifiMasterService.traceReceiver(
                "CAST_STATUS generation=$mediaGeneration state=$state idle=$reason ownUrl=${statusContentId == ownedUrl} positionMs=$rawPositionMs mediaVolume=$media mediaMuted=$mediaMuted"
            )
        }
        // Idle with an error reason sets a fixed error. Any other non-playing state keeps the
        // current error. Playing the owned URL beyond errorPositionMs clears it, and playing other
        // content keeps it.
        val errorStatus = if (status?.playerState == MediaStatus.PLAYER_STATE_IDLE && status.idleReason == MediaStatus.IDLE_REASON_ERROR) "Receiver could not decode live audio" else if (status?.playerState != MediaStatus.PLAYER_STATE_PLAYING) mutable.value.error else if (statusContentId == ownedUrl && rawPositionMs > errorPositionMs) null else mutable.value.error
        // Session volume 0.0–1.0 becomes 0–100. For example, 0.456 gives 45. A failing read gives
        // 0, or false for mute.
        val sessionVolume = runCatching { (session.volume * 100).toInt().coerceIn(0, 100) }.getOrDefault(0)
        val sessionMuted = runCatching { session.isMute }.getOrDefault(false)
        mutable.value = mutable.value.copy(
            connected = true,
            routeId = router?.selectedRoute?.id,
            sessionDeviceId = session.castDevice?.deviceId,
            name = session.castDevice?.friendlyName.orEmpty(),
            address = session.castDevice?.inetAddress?.hostAddress,
            status = when (status?.playerState) { MediaStatus.PLAYER_STATE_PLAYING -> "Playing"; MediaStatus.PLAYER_STATE_PAUSED -> "Paused"; MediaStatus.PLAYER_STATE_BUFFERING -> "Buffering…"; else -> "Cast connected" },
            playerState = status?.playerState,
            idleReason = status?.idleReason,
            error = errorStatus,
            contentId = statusContentId,
            receiverPlayingAtMs = playbackEvidence.playingAt(),
            receiverProgressAtMs = playbackEvidence.progressAt(),
            receiverProgressPositionMs = playbackEvidence.position(),
            paused = status?.playerState == MediaStatus.PLAYER_STATE_PAUSED,
            userStopped = status != null && status.playerState == MediaStatus.PLAYER_STATE_IDLE && status.idleReason == MediaStatus.IDLE_REASON_CANCELED && statusContentId == ownedUrl,
            playing = status?.playerState == MediaStatus.PLAYER_STATE_PLAYING,
            positionMs = rawPositionMs,
            mediaVolume = status?.streamVolume?.takeIf(Double::isFinite)?.let { (it * 100).toInt().coerceIn(0, 100) },
            mediaMuted = status?.isMute,
            volume = sessionVolume,
            muted = sessionMuted,
            canVolume = status?.isMediaCommandSupported(MediaStatus.COMMAND_SET_VOLUME) == true,
            canMute = status?.isMediaCommandSupported(MediaStatus.COMMAND_TOGGLE_MUTE) == true,
            canPause = status?.isMediaCommandSupported(MediaStatus.COMMAND_PAUSE) == true,
            owned = ownedUrl != null && statusContentId == ownedUrl
        )
        // The device is remembered only while it plays owned master media.
        if (ownedMaster && ownedSession === session && ownedUrl != null &&
            statusContentId == ownedUrl &&
            status?.playerState == MediaStatus.PLAYER_STATE_PLAYING
        ) rememberPlayingMaster(session)
    }
    fun snapshot() {
        main.post { refreshSession() }
    }
    /**
     * Asks the receiver for a fresh status for the owned master load on the current session. A
     * query already in flight, or any other state, makes this return without asking.
     */
    private fun requestProgressStatus() {
        val session = cast?.sessionManager?.currentCastSession?.takeIf {
            it.isConnected
        } ?: return
        if (!ownedMaster || ownedUrl == null || ownedSession !== session ||
            statusQueryInFlight) return
        val client = session.remoteMediaClient ?: return
        // The generation and URL at request time are captured, so the completion can tell whether
        // the load it was asked for is still owned.
        val generation = mediaGeneration
        val ownedUrl = ownedUrl
        val sequence = statusQuerySequence + 1L
        statusQuerySequence = sequence
        statusQueryInFlight = true
        runCatching {
            client.requestStatus().setResultCallback { result ->
                if (WifiCastPlaybackWatchdog.beginProgressCompletion(
                        sequence,
                        statusQuerySequence,
                        generation,
                        mediaGeneration,
                        ownedUrl,
                        this@WifiCastController.ownedUrl,
                        ownedMaster,
                        session,
                        cast?.sessionManager?.currentCastSession,
                        session.isConnected,
                    )
                ) refreshSession()
                // Only the newest query clears the flag; a reset or newer query has already moved
                // the sequence on.
                if (sequence == statusQuerySequence) statusQueryInFlight = false
            }
        }.onFailure {
            // A synchronous failure of requestStatus releases the flag the same way.
            if (sequence == statusQuerySequence) statusQueryInFlight = false
        }
    }
    /** Refreshes the state, asks the receiver for a fresh status and delivers the
     * current state. */
    fun snapshot(result: (WifiCastState) -> Unit) {
        main.post {
            refreshSession()
            requestProgressStatus()
            // The result gets the state as refreshed now; the requested status arrives later
            // through the callbacks.
            result(mutable.value)
        }
    }
    fun loadLive(url: String, startPositionMs: Long, artworkUrl: String? = null) = load(url, true, true, startPositionMs, artworkUrl)
    /**
     * The start-position supplier is called during the load, but live loads send no start time.
     */
    fun loadLive(url: String, startPosition: () -> Long, artworkUrl: String? = null) = load(
        url, true, true, null, artworkUrl, startPosition
    )
    /**
     * Probe loads are not master loads: no artwork, no evidence, no now-playing channel and no
     * command gating. A start time is sent only when not live.
     */
    fun loadProbe(url: String, live: Boolean, startPositionMs: Long? = null) = load(url, live, false, startPositionMs)
    /** Reloads [url] on the current session only while [stillActive] allows it and
     * the session still belongs to the owned stream. */
    fun recoverLive(
        url: String,
        artworkUrl: String?,
        deviceId: String?,
        autoplay: Boolean,
        stillActive: () -> Boolean
    ) = load(
        url = url,
        live = true,
        master = true,
        startPositionMs = null,
        artworkUrl = artworkUrl,
        recoveryAllowed = stillActive,
        recoveryDeviceId = deviceId,
        autoplay = autoplay
    )
    private fun load(
        url: String,
        live: Boolean,
        master: Boolean,
        startPositionMs: Long?,
        artworkUrl: String? = null,
        startPosition: (() -> Long)? = null,
        recoveryAllowed: (() -> Boolean)? = null,
        recoveryDeviceId: String? = null,
        autoplay: Boolean = true
    ) {
        main.post {
            runCatching {
                // error() throws here, and onFailure turns the message into a "Cast load failed"
                // state.
                val session = cast?.sessionManager?.currentCastSession?.takeIf { it.isConnected } ?: error("Cast receiver disconnected")
                if (recoveryAllowed != null) {
                    // Re-checked on the main thread right before loading.
                    val current = session.remoteMediaClient?.mediaStatus
                    val currentUrl = current?.mediaInfo?.contentId
                    // A recovery stops silently once the caller no longer wants it or this URL is
                    // no longer the owned master load.
                    if (!recoveryAllowed() || !ownedMaster || ownedUrl != url) return@post
                    val sameLiveStream =
                        session === ownedSession ||
                            (recoveryDeviceId != null && session.castDevice?.deviceId == recoveryDeviceId)
                    // A recovery is also skipped when the session is not the same stream, the
                    // receiver plays other content, or the item was paused or cancelled on the
                    // receiver.
                    if (!sameLiveStream ||
                        (currentUrl != null && currentUrl != url) ||
                        current?.playerState == MediaStatus.PLAYER_STATE_PAUSED ||
                        current?.idleReason == MediaStatus.IDLE_REASON_CANCELED
                    ) return@post
                }
                val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK).apply {
                    if (master && artworkUrl != null) {
                        // Artwork is attached only to master loads, with 3072×1024 size hints.
                        addImage(WebImage(Uri.parse(artworkUrl), 3072, 1024))
                    }
                }
                // Live loads never seek; the receiver picks the live edge.
                if (live && startPosition != null) startPosition()
                val seek = if (live) null else startPositionMs
                val builder = MediaLoadRequestData.Builder()
                    .setMediaInfo(
                        WifiCastMediaContract.media(
                            url,
                            live,
                            metadata
                        )
                    )
                    .setAutoplay(autoplay)
                if (seek != null) builder.setCurrentTime(seek)
                // Ownership is set before submitting, so status callbacks during the load already
                // see pendingUrl.
                ownedUrl = url
                pendingUrl = url
                ownedMaster = master
                ownedSession = session
                // Probes do not take over playback evidence.
                resetPlaybackEvidence(ownedUrl = if (master) url else null)
                // The result callback compares this value with mediaGeneration to tell whether its
                // load is still current.
                mediaGeneration += 1L
                val generation = mediaGeneration
                lastReceiverTrace = ""
                errorPositionMs = -1L
                // Clears the previous media's fields, so the state shows only the new load.
                mutable.value = mutable.value.copy(
                    status = "Loading audio…",
                    error = null,
                    contentId = null,
                    paused = false,
                    playing = false,
                    positionMs = 0L,
                    mediaVolume = null,
                    mediaMuted = null,
                    owned = false,
                    requestedStartMs = seek,
                    controlError = null,
                    userStopped = false,
                    loadAccepted = null,
                    loadStatusCode = null,
                    playerState = null,
                    idleReason = null,
                    receiverPlayingAtMs = 0L,
                    receiverProgressAtMs = 0L,
                    receiverProgressPositionMs = 0L,
                )
                if (master) {
                    WifiMasterService.traceReceiver(
                        "CAST_LOAD_LIVE_EDGE MIME=application/x-mpegURL " +
                            "segmentFormat=fmp4; receiver chooses LIVE edge; no seek"
                    )
                }
                val loadRequest = session.remoteMediaClient?.load(builder.build()) ?: error("Cast media controls unavailable")
                // Runs when the receiver answers the load request.
                loadRequest.setResultCallback { result ->
                    WifiMasterService.traceReceiver(
                        "CAST_LOAD_RESULT generation=$generation code=${result.status.statusCode} owned=$ownedUrl"
                    )
                    // A result for a load that a newer load or release has replaced is only traced.
                    if (generation != mediaGeneration) return@setResultCallback
                    // A rejected load clears ownership and bumps the generation, which also ends
                    // the check of any now-playing channel bound to the old generation.
                    if (!result.status.isSuccess) {
                        ownedUrl = null
                        pendingUrl = null
                        ownedMaster = false
                        ownedSession = null
                        resetPlaybackEvidence(ownedUrl = null)
                        mediaGeneration += 1L
                        mutable.value = mutable.value.copy(status = "Cast load failed", error = "Receiver rejected media (${result.status.statusCode})", loadAccepted = false, loadStatusCode = result.status.statusCode)
                    } else if (master) follow(session, url, generation)
                    refreshSession()
                }
            }.onFailure {
                // A CancellationException raised in this block is only traced; pendingUrl and the
                // published status stay as they are.
                if (it is CancellationException) {
                    WifiMasterService.traceReceiver("CAST_LOAD_CANCELLED_BEFORE_SUBMIT ${it.message}")
                } else {
                    pendingUrl = null
                    mutable.value = mutable.value.copy(status = "Cast load failed", error = it.message)
                }
            }
        }
    }
    /**
     * The live master load of [url] on [session] was accepted: its now-playing channel follows the
     * playback snapshot while that load stays the owned one.
     */
    private fun follow(session: CastSession, url: String, generation: Long) {
        // Only one channel exists at a time. Its liveness check requires that the load is still
        // the current generation on this session, and that this session is current.
        nowPlaying?.close()
        nowPlaying = CastNowPlayingChannel(
            session, url, { BreakPlaybackService.snapshot },
            { generation == mediaGeneration && ownedSession === session && sessionIsCurrent(session) },
            ::remoteAction, { WifiMasterService.traceReceiver(it) },
        )
    }

    /** The receiver's own controls acting on local playback. */
    private fun remoteAction(action: CastRemoteBridge.Action) {
        // Each receiver action is forwarded to the matching local playback call.
        when (action) {
            CastRemoteBridge.Action.PLAY -> BreakPlaybackService.resume()
            CastRemoteBridge.Action.PAUSE -> BreakPlaybackService.pause()
            CastRemoteBridge.Action.NEXT -> BreakPlaybackService.next()
        }
    }

    /** The playing track changed: the receiver's title follows it. */
    fun sourceChanged() {
        // Does nothing while no now-playing channel exists.
        main.post { nowPlaying?.sourceChanged() }
    }

    fun command(action: String, value: Int = 0) {
        // Every failure in the block below is published as controlError and traced; the loaded
        // audio itself is left alone.
        main.post {
            runCatching {
                mutable.value = mutable.value.copy(controlError = null)
                val session = cast?.sessionManager?.currentCastSession?.takeIf { it.isConnected } ?: error("Cast disconnected")
                // While a master load is owned, volume, mute and pause act only on the owned URL
                // in the owned session. resume and open-media make their own checks.
                if (ownedMaster && action in setOf("volume", "mute", "pause")) {
                    val current = session.remoteMediaClient?.mediaInfo?.contentId
                    check(ownedSession === session && ownedUrl != null && current == ownedUrl) {
                        "Current media is not owned by TERAPHON"
                    }
                }
                when (action) {
                    "mute" -> { check(mutable.value.canMute); session.isMute = value != 0 }
                    "volume" -> { check(mutable.value.canVolume); session.volume = value.coerceIn(0, 100) / 100.0 }
                    "resume" -> {
                        // Resume needs the receiver to report the owned URL, whether or not the
                        // load is a master.
                        check(ownedUrl != null && session.remoteMediaClient?.mediaInfo?.contentId == ownedUrl)
                        session.remoteMediaClient?.play()
                    }
                    "pause" -> { check(mutable.value.canPause); session.remoteMediaClient?.pause() }
                    // Restores a zeroed or muted media stream on the receiver.
                    "open-media" -> {
                        check(ownedUrl != null && mutable.value.contentId == ownedUrl) {
                            "Current media is not owned by TERAPHON"
                        }
                        val media = session.remoteMediaClient ?: error("No media channel")
                        // The two repairs are independent: a zero stream volume is raised to full
                        // and a muted stream is unmuted, and both may be sent.
                        if (mutable.value.mediaVolume == 0 && mutable.value.canVolume) {
                            media.setStreamVolume(1.0)
                                .setResultCallback { commandResult(action, media, it) }
                        }
                        if (mutable.value.mediaMuted == true && mutable.value.canMute) {
                            media.setStreamMute(false)
                                .setResultCallback { commandResult(action, media, it) }
                        }
                    }
                }
                // Refreshes the state from the status already known; results of the commands
                // arrive later through the callbacks.
                refreshSession()
            }.onFailure {
                mutable.value = mutable.value.copy(controlError = it.message)
                WifiMasterService.traceReceiver(
                    "CAST_CONTROL_ERROR action=$action reason=${it.message}; audio kept"
                )
            }
        }
    }
    /**
     * Reports a failed stream volume or mute command, then asks for a fresh status, whatever the
     * result was.
     */
    private fun commandResult(
        action: String,
        media: RemoteMediaClient,
        result: RemoteMediaClient.MediaChannelResult
    ) {
        if (!result.status.isSuccess) {
            mutable.value = mutable.value.copy(
                controlError = "Media volume command failed (${result.status.statusCode})"
            )
            WifiMasterService.traceReceiver(
                "CAST_CONTROL_ERROR action=$action code=${result.status.statusCode}; audio kept"
            )
        }
        media.requestStatus().setResultCallback { refreshSession() }
    }
    fun disconnectOwned(url: String) {
        main.post {
            // Does nothing unless [url] is the owned URL.
            if (ownedUrl != url) return@post
            val session = cast?.sessionManager?.currentCastSession
            // Ends the session only while it plays the owned URL, or plays nothing
            // and is the owned session.
            val currentMediaId = session?.remoteMediaClient?.mediaInfo?.contentId
                ?.takeIf { it.isNotBlank() }
            // Ending the session with endCurrentSession(true) also stops the receiver application.
            if (session != null && (currentMediaId == url ||
                    (currentMediaId == null && session === ownedSession))
            ) cast?.sessionManager?.endCurrentSession(true)
            // Ownership is released even when the session was not ended.
            ownedUrl = null
            pendingUrl = null
            ownedMaster = false
            ownedSession = null
            resetPlaybackEvidence(ownedUrl = null)
            // Invalidates callbacks that belong to the released load.
            mediaGeneration += 1L
            // The published connectReady is dropped and the evidence times are zeroed, matching
            // the reset evidence.
            mutable.value = mutable.value.copy(
                connectReady = false,
                receiverPlayingAtMs = 0L,
                receiverProgressAtMs = 0L,
                receiverProgressPositionMs = 0L,
            )
        }
    }
}
