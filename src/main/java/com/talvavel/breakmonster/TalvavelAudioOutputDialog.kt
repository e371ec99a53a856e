/*
 * Shows the network audio output picker and carries a chosen output through to a running
 * WifiMasterService. The dialog's remembered states are shared with selectReceiver,
 * connectTeraReceiver and the row content, so a tap, a PIN entry or a typed address all write the
 * same selection fields. A Cast route first waits for the controller to confirm this attempt. A
 * TERAPHON receiver is checked for pairing, and may join a running native master directly. Other
 * paths end in requestCapture, whose permission and consent callbacks finally call startWifiMaster
 * with attemptReceiver and authorizedReceiver. Cast discovery runs only while the dialog is in
 * composition.
 */
package com.talvavel.breakmonster

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The audio-output dialog: the receivers found on the LAN (and by address) and the Cast routes, one
 * row each; a tap asks for Android's audio sharing consent and starts WifiMasterService for it.
 */
@Composable
internal fun TalvavelAudioOutputDialog(onDismiss: () -> Unit, discovery: WifiDiscovery = remember { WifiDiscovery() }) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val live = WifiMasterService.state.collectAsState()
    val cast = WifiCastController.state.collectAsState()
    val scan = discovery.state.collectAsState()
    val master = WifiMasterService.masterVolume.collectAsState()
    val message = remember { mutableStateOf("") }
    val selectedKey = remember { mutableStateOf<String?>(null) }
    val pendingCast = remember { mutableStateOf(false) }
    // Holds the 20 second Cast timeout; it is cancelled when the route connects, fails, or the
    // dialog is disposed.
    val switchJob = remember { mutableStateOf<Job?>(null) }
    // Token from WifiCastController.select; controller reports carrying another attempt number are
    // ignored by the effect below.
    val connectAttempt = remember { mutableLongStateOf(0L) }
    // The row being connected; the consent callback reads it after Android returns, so it must be
    // set before requestCapture runs.
    val attemptReceiver = remember { mutableStateOf<WifiReceiver?>(null) }
    // The device confirmed for use (a ready TERAPHON receiver or a plain DLNA device); it stays
    // null for Cast and RTP rows.
    val authorizedReceiver = remember { mutableStateOf<WifiUpnp.Device?>(null) }
    val pin = remember { mutableStateOf("") }
    val pinError = remember { mutableStateOf("") }
    val pinBusy = remember { mutableStateOf(false) }
    // A non-null value opens the PIN section for that row.
    val pinReceiver = remember { mutableStateOf<WifiReceiver?>(null) }
    // True from requestCapture until a permission or consent result arrives; it disables STREAM
    // RTP meanwhile.
    val requesting = remember { mutableStateOf(false) }
    val discloseCallPermission = remember { mutableStateOf(false) }
    val receiverIp = remember { mutableStateOf("") }
    val receiverPairAgain = remember { mutableStateOf(false) }
    val receiverIpOpen = remember { mutableStateOf(false) }
    val receiverIpBusy = remember { mutableStateOf(false) }
    val networkOpen = remember { mutableStateOf(false) }
    val rtpOpen = remember { mutableStateOf(false) }
    val rtpIp = remember { mutableStateOf("") }
    // The service starts only with RESULT_OK, consent data and a row being attempted; requesting
    // is cleared in every case.
    val projection = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        requesting.value = false
        val consent = result.data
        val row = attemptReceiver.value
        if (result.resultCode == Activity.RESULT_OK && consent != null && row != null) {
            startWifiMaster(context, consent, row, authorizedReceiver.value, cast.value)
        } else message.value = "Android audio sharing was not allowed"
    }
    // A granted RECORD_AUDIO chains straight into the capture consent; a refusal ends the request
    // with a message.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) projection.launch(context.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent())
        else {
            requesting.value = false
            message.value = "Audio sharing permission is required"
        }
    }
    // The scan runs on the IO dispatcher in the composition scope, so leaving the dialog cancels
    // it.
    val refresh = { scope.launch { withContext(Dispatchers.IO) { discovery.scan(context) } } }
    // Cast routes are looked for while the dialog is open; the LAN is scanned once on opening.
    DisposableEffect(Unit) {
        // runCatching keeps a failure to start Cast discovery from also skipping the LAN scan.
        runCatching { WifiCastController.startDiscovery(context) }
        refresh()
        // Cancelling the timeout here stops it from writing messages or cancelling a connect after
        // the dialog has closed.
        onDispose {
            WifiCastController.stopDiscovery()
            switchJob.value?.cancel()
        }
    }
    // A Cast route chosen here starts streaming once the controller reports this attempt connected.
    LaunchedEffect(pendingCast.value, cast.value.connectReady, cast.value.connectAttempt, cast.value.error) {
        // The effect reruns on each relevant Cast change; the guard drops updates when no Cast
        // choice is pending or the report belongs to an older attempt token.
        if (!pendingCast.value || cast.value.connectAttempt != connectAttempt.longValue) return@LaunchedEffect
        // Both connectReady and connected must hold before the timeout is dropped and capture
        // consent is requested.
        if (cast.value.connectReady && cast.value.connected) {
            pendingCast.value = false
            switchJob.value?.cancel()
            requestCapture(context, permission, projection, requesting)
        } else cast.value.error?.let {
            pendingCast.value = false
            switchJob.value?.cancel()
            message.value = it
        }
    }
    // Rows merge the LAN scan with Cast routes and are recomputed on every recomposition.
    val rows = wifiReceiverList(scan.value, cast.value)
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.widthIn(max = 460.dp).background(Color(0xFF101815), RoundedCornerShape(12.dp)).padding(8.dp)
                .verticalScroll(rememberScrollState()).testTag("audio-output"),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Refresh is disabled while a scan runs, so scans do not overlap.
            AudioOutputHeader(onClose = onDismiss, onRefresh = { refresh() }, refreshEnabled = !scan.value.scanning)
            val state = live.value
            if (state.active) {
                Text(AppLanguage.text(state.status), color = Color(0xFFF3F6F4), fontSize = 10.sp)
                // save = true keeps the new master level, not just the live one.
                ReceiverVolume(AppLanguage.text("MASTER"), master.value, Color(0xFF66DB93), enabled = true) { v -> WifiMasterService.setMasterVolume(context, v, save = true) }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Pause and mute appear only when the running output reports support for them.
                    if (state.canPause) TeraPopupButton(if (state.paused) "RESUME" else "PAUSE", { WifiMasterService.receiverCommand(if (state.paused) "resume" else "pause") }, modifier = Modifier.weight(1f))
                    // muted is nullable and only true counts as muted; the command sends 1 to mute
                    // and 0 to unmute.
                    if (state.canMute) TeraPopupButton(if (state.muted == true) "UNMUTE" else "MUTE", { WifiMasterService.receiverCommand("mute", if (state.muted == true) 0 else 1) }, modifier = Modifier.weight(1f))
                    TeraPopupButton("RECONNECT", { WifiMasterService.receiverCommand("reconnect") }, modifier = Modifier.weight(1f))
                }
            } else if (state.popupNotice != null) Text(AppLanguage.text(state.status), color = Color(0xFFF3F6F4), fontSize = 10.sp)
            // The empty text distinguishes a scan still running from one that found nothing.
            if (rows.isEmpty()) Text(AppLanguage.text(if (scan.value.scanning) "Scanning…" else "No receivers found"), color = Color(0xFF9EA7A2), fontSize = 10.sp)
            rows.forEach { row ->
                val target = row.dlna?.let { state.nativeOutputs[it.id] }
                // A row counts as native when it has a native target, or when it is a TERAPHON
                // receiver while a native master runs.
                val native = target != null || (state.nativeMaster && row.dlna?.isTeraReceiver == true)
                // Outside a native master, a row is managed when it is the selected key, the
                // service's receiver id, or the service's Cast target. For example, an active DLNA
                // stream to device X marks only the row whose dlna id is X.
                val managed = target != null || (state.active && !state.nativeMaster && (row.key == selectedKey.value ||
                    (row.dlna != null && row.dlna.id == state.receiver?.id) || (row.castRoute != null && row.castRoute == state.castTarget?.id)))
                // The trailing call invokes the composable that WifiAudioDialogRowContent returns,
                // with all shared states passed in.
                WifiAudioDialogRowContent(
                    managed, native, target, Color(0xFF66DB93), row, live, cast, scope, context, projection, permission, requesting,
                    receiverIpBusy, pinReceiver, message, selectedKey, pendingCast, switchJob, connectAttempt, attemptReceiver,
                    authorizedReceiver, pin, pinError, discloseCallPermission, receiverIp, receiverPairAgain, receiverIpOpen, Color(0xFFF3F6F4),
                )()
            }
            if (receiverIpOpen.value) {
                OutlinedTextField(receiverIp.value, { receiverIp.value = it }, Modifier.fillMaxWidth().testTag("receiver-ip"), singleLine = true,
                    label = { Text(AppLanguage.text("Receiver IP or description URL")) })
                // The check mark shows the pair-again choice that connectDiscoveredReceiver
                // receives.
                TeraPopupButton(if (receiverPairAgain.value) "✓ PAIR AGAIN" else "PAIR AGAIN", { receiverPairAgain.value = !receiverPairAgain.value })
                // receiverIpBusy is set before the coroutine starts, so the button is disabled at
                // once; it is enabled only with non-blank text and no lookup in progress.
                TeraPopupButton("CONNECT", {
                    receiverIpBusy.value = true
                    scope.launch {
                        connectDiscoveredReceiver(discovery, context, receiverIp, receiverPairAgain, selectedKey, attemptReceiver, receiverIpOpen, message,
                            authorizedReceiver, pin, pinError, pinReceiver, requesting, discloseCallPermission, permission, projection, receiverIpBusy)
                    }
                }, enabled = !receiverIpBusy.value && receiverIp.value.isNotBlank())
            } else TeraPopupButton("ADD BY IP", { receiverIpOpen.value = true })
            // RTP has no discovery: VLC listens on the address typed here.
            if (rtpOpen.value) {
                OutlinedTextField(rtpIp.value, { rtpIp.value = it }, Modifier.fillMaxWidth().testTag("rtp-ip"), singleLine = true,
                    label = { Text(AppLanguage.text("VLC receiver IP")) })
                TeraPopupButton("STREAM RTP", {
                    // RTP is refused while any output is active.
                    if (live.value.active) message.value = "Disconnect the current output first" else {
                        // The synthetic row uses key rtp:<trimmed address> and the protocol set
                        // {RTP}; it has no device, so startWifiMaster picks RTP for it.
                        val row = WifiReceiver("rtp:${rtpIp.value.trim()}", "VLC", rtpIp.value.trim(), setOf("RTP"))
                        selectedKey.value = row.key
                        attemptReceiver.value = row
                        // Clearing the authorization keeps a device from an earlier attempt out of
                        // the RTP start.
                        authorizedReceiver.value = null
                        rtpOpen.value = false
                        requestCapture(context, permission, projection, requesting)
                    }
                }, enabled = !requesting.value && rtpIp.value.isNotBlank())
            } else TeraPopupButton("VLC (RTP)", { rtpOpen.value = true })
            // The PIN section stays open until pairing succeeds or CANCEL clears it.
            pinReceiver.value?.let { row ->
                Text(AppLanguage.text("Pair %s").replace("%s", row.name), color = Color(0xFFF3F6F4), fontSize = 11.sp)
                PinEntryField(pin, pinBusy, pinError)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    TeraPopupButton("PAIR", {
                        pinBusy.value = true
                        scope.launch {
                            try {
                                // Pairing runs on IO. On success the PIN state is cleared and
                                // connectTeraReceiver runs again for the row, rechecking readiness
                                // before any consent. Any exception shows as pinError, and pinBusy
                                // is reset in finally either way.
                                withContext(Dispatchers.IO) { pairReceiverWithPin(context, row, pin) }
                                pin.value = ""
                                pinReceiver.value = null
                                connectTeraReceiver(context, authorizedReceiver, selectedKey, attemptReceiver, pin, pinError, pinReceiver, requesting,
                                    message, discloseCallPermission, permission, projection, row)
                            } catch (error: Exception) {
                                pinError.value = error.message.orEmpty()
                            } finally {
                                pinBusy.value = false
                            }
                        }
                    }, enabled = !pinBusy.value && pin.value.length == 4, modifier = Modifier.weight(1f))
                    TeraPopupButton("CANCEL", { pinReceiver.value = null; pin.value = ""; pinError.value = "" }, modifier = Modifier.weight(1f))
                }
            }
            // This disclosure is shown only for TERAPHON receivers, before the consent; CONTINUE
            // proceeds to requestCapture.
            if (discloseCallPermission.value) {
                Text(AppLanguage.text("TERAPHON Receiver audio pauses during phone calls; Android asks to share this app's audio next."), color = Color(0xFFF3F6F4), fontSize = 10.sp)
                TeraPopupButton("CONTINUE", {
                    discloseCallPermission.value = false
                    requestCapture(context, permission, projection, requesting)
                })
            }
            // Messages are stored untranslated and passed through AppLanguage when shown.
            if (message.value.isNotBlank()) Text(AppLanguage.text(message.value), color = Color(0xFFFFB4A8), fontSize = 10.sp, modifier = Modifier.testTag("audio-output-message"))
            TeraPopupButton("NETWORK", { networkOpen.value = true })
        }
    }
    // The network dialog receives the same state snapshots and rows as this dialog.
    if (networkOpen.value) TeraNetworkDialog(live.value, cast.value, scan.value, rows, onDismiss = { networkOpen.value = false })
}

/** Asks for RECORD_AUDIO if needed, then for Android's consent to share this app's audio. */
private fun requestCapture(
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    projection: ManagedActivityResultLauncher<Intent, ActivityResult>,
    requesting: MutableState<Boolean>,
) {
    // requesting is set first, and only the launcher callbacks in the dialog clear it again.
    requesting.value = true
    // With RECORD_AUDIO already granted, the permission prompt is skipped and the capture consent
    // opens directly.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        projection.launch(context.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent())
    } else permission.launch(Manifest.permission.RECORD_AUDIO)
}

/** Starts WifiMasterService for [row] with the consent Android gave; the extras are those its onStartCommand reads. */
private fun startWifiMaster(context: Context, consent: Intent, row: WifiReceiver, authorized: WifiUpnp.Device?, cast: WifiCastState) {
    // A confirmed device takes precedence over the row's own discovered device.
    val device = authorized ?: row.dlna
    // The first match wins. A TERAPHON device is NATIVE even if RTP is listed. A row with no
    // device but a Cast route is CAST, and anything else, including a DLNA row, is DLNA.
    val protocol = when {
        device?.isTeraReceiver == true -> "NATIVE"
        "RTP" in row.protocols -> "RTP"
        device == null && row.castRoute != null -> "CAST"
        else -> "DLNA"
    }
    // An advertised (mDNS) receiver has no UPnP description; the service takes it over by id.
    if (device?.advertisedProtocol != null) WifiVendorDiscovery.rememberSelected(device)
    // Rate 48000, buffer 250 and RTP port 5004 are fixed here. address falls back to the Cast
    // state's address when the row has none, as for Cast routes.
    val intent = Intent(context, WifiMasterService::class.java)
        .putExtra("consent", consent)
        .putExtra("rate", 48_000)
        .putExtra("buffer", 250)
        .putExtra("location", device?.location)
        .putExtra("discovered_id", device?.id)
        .putExtra("protocol", protocol)
        .putExtra("hls", false)
        .putExtra("rtp_port", 5004)
        .putExtra("rtp_host", row.address)
        .putExtra("address", row.address ?: cast.address)
        .putExtra("name", row.name)
        .putExtra("cast_route", row.castRoute)
    // startForegroundService is used so the capture service may be started from the dialog as a
    // foreground service.
    ContextCompat.startForegroundService(context, intent)
}

/** A row is ON once its stream is observed: Cast playing this route, or the receiver fed with audio. */
internal fun isActiveAudioOutput(row: WifiReceiver, master: WifiMasterState, cast: WifiCastState): Boolean =
    master.active && !master.recovering && if (master.protocol == "CAST") {
        row.castRoute != null && row.castRoute == cast.routeId && cast.owned && cast.playing
    } else {
        // Since && binds tighter than ||, a matching receiver counts as on when networkPlaying is
        // true, or when bytes > 0 and clients > 0. For example, 0 clients with bytes flowing and
        // no network playing stays off.
        row.dlna != null && row.dlna.id == master.receiver?.id && (master.networkPlaying || master.bytes > 0 && master.clients > 0)
    }

/**
 * Label, slider and number in one row. The slider works on 0 to 100 as floats, and the value
 * passed out is truncated to Int, so 37.8 becomes 37.
 */
@Composable
internal fun ReceiverVolume(label: String, value: Int, accent: Color, enabled: Boolean, onChange: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = Color(0xFF9EA7A2), fontSize = 9.sp)
        TeraSlimSlider(value.toFloat(), { onChange(it.toInt()) }, Modifier.weight(1f), enabled = enabled, valueRange = 0f..100f, accent = accent)
        Text("$value", color = Color(0xFF9EA7A2), fontSize = 9.sp)
    }
}

/** A radio mast with two waves on each side, the mark of a network receiver row. */
@Composable
internal fun TeraphonRadioTower(modifier: Modifier = Modifier, color: Color) {
    // Every size is scaled from the canvas. For a 48 px square, strokes and the apex dot are 4 px
    // and the wave radii are about 10.6 and 19.2 px.
    Canvas(modifier) {
        val stroke = Stroke(width = size.minDimension / 12f)
        // The apex sits centred at 30% height, and the legs spread to 30% and 70% of the width at
        // the bottom.
        val top = Offset(size.width / 2f, size.height * 0.3f)
        drawLine(color, top, Offset(size.width * 0.3f, size.height), stroke.width)
        drawLine(color, top, Offset(size.width * 0.7f, size.height), stroke.width)
        drawCircle(color, size.minDimension / 12f, top)
        listOf(0.22f, 0.4f).forEach { r ->
            val radius = size.minDimension * r
            val corner = Offset(top.x - radius, top.y - radius)
            val arc = androidx.compose.ui.geometry.Size(radius * 2, radius * 2)
            // Both waves are centred on the apex, each sweeping 80 degrees: from 140 for the left
            // side and from -40 for the right.
            drawArc(color, 140f, 80f, false, corner, arc, style = stroke)
            drawArc(color, -40f, 80f, false, corner, arc, style = stroke)
        }
    }
}

/** The device at the entered address: an IPv4 address or a description URL. */
internal fun lookupDlnaDevice(context: Context, receiverIp: MutableState<String>): WifiUpnp.Device =
    WifiUpnp.probe(context, receiverIp.value)

/** Pair again: forgets a TERAPHON receiver's token so the next connection asks for its PIN. */
internal fun pairAgainReceiver(context: Context, device: WifiUpnp.Device) {
    // Only TERAPHON devices hold a pairing token; for other devices this does nothing.
    if (device.isTeraReceiver) TeraReceiverPairing.forgetToken(context, device)
}

/**
 * Connects [row]: a TERAPHON receiver must be paired (else its PIN is asked) and joins a running native
 * master; any other receiver goes straight to the audio sharing consent.
 */
internal suspend fun connectTeraReceiver(
    context: Context,
    authorizedReceiver: MutableState<WifiUpnp.Device?>,
    selectedKey: MutableState<String?>,
    attemptReceiver: MutableState<WifiReceiver?>,
    pin: MutableState<String>,
    pinError: MutableState<String>,
    pinReceiver: MutableState<WifiReceiver?>,
    requesting: MutableState<Boolean>,
    message: MutableState<String>,
    discloseCallPermission: MutableState<Boolean>,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    projection: ManagedActivityResultLauncher<Intent, ActivityResult>,
    row: WifiReceiver,
) {
    val device = row.dlna
    // Selection is recorded and the old authorization cleared before any check, so a failed or
    // pending attempt never reuses an earlier device.
    selectedKey.value = row.key
    attemptReceiver.value = row
    authorizedReceiver.value = null
    if (device != null && device.isTeraReceiver) {
        // An exception from the availability or readiness check becomes the message and ends the
        // attempt.
        val ready = try {
            withContext(Dispatchers.IO) {
                TeraReceiverPairing.available(context, device)
                TeraReceiverPairing.ready(context, device)
            }
        } catch (error: Exception) {
            message.value = error.message.orEmpty()
            return
        }
        // An unpaired receiver opens a fresh PIN prompt for this row; the PAIR button later calls
        // this function again.
        if (!ready) {
            pin.value = ""
            pinError.value = ""
            pinReceiver.value = row
            return
        }
        authorizedReceiver.value = device
        val live = WifiMasterService.state.value
        // A running native master takes the receiver directly, with no new consent; a false result
        // reports that the current output must be disconnected.
        if (live.active && live.nativeMaster) {
            if (!WifiMasterService.addNativeReceiver(device)) message.value = "Disconnect the current output first"
            return
        }
        // A new native session first shows the call disclosure, whose CONTINUE requests capture.
        discloseCallPermission.value = true
        return
    }
    // Non-TERAPHON devices are authorized as they are and go straight to the consent flow.
    authorizedReceiver.value = device
    requestCapture(context, permission, projection, requesting)
}

/** A row tapped: a Cast route connects first; a receiver is connected (paired if needed); an advert asks for its address. */
internal fun selectReceiver(
    reportScope: CoroutineScope,
    message: MutableState<String>,
    live: State<WifiMasterState>,
    cast: State<WifiCastState>,
    selectedKey: MutableState<String?>,
    pendingCast: MutableState<Boolean>,
    switchJob: MutableState<Job?>,
    connectAttempt: MutableLongState,
    attemptReceiver: MutableState<WifiReceiver?>,
    context: Context,
    authorizedReceiver: MutableState<WifiUpnp.Device?>,
    pin: MutableState<String>,
    pinError: MutableState<String>,
    pinReceiver: MutableState<WifiReceiver?>,
    requesting: MutableState<Boolean>,
    discloseCallPermission: MutableState<Boolean>,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    projection: ManagedActivityResultLauncher<Intent, ActivityResult>,
    receiverIp: MutableState<String>,
    receiverPairAgain: MutableState<Boolean>,
    receiverIpOpen: MutableState<Boolean>,
    row: WifiReceiver,
) {
    // The old message is cleared so only this tap's outcome shows.
    message.value = ""
    // Another output must be disconnected first; only TERAPHON receivers join a native master.
    val state = live.value
    // With a DLNA stream active, tapping any row is refused. With a native master active, only
    // TERAPHON rows pass.
    if (state.active && !(state.nativeMaster && row.dlna?.isTeraReceiver == true)) {
        message.value = "Disconnect the current output first"
        return
    }
    val route = row.castRoute
    when {
        // Device rows connect in a coroutine because the pairing checks suspend.
        row.dlna != null -> reportScope.launch {
            connectTeraReceiver(context, authorizedReceiver, selectedKey, attemptReceiver, pin, pinError, pinReceiver, requesting,
                message, discloseCallPermission, permission, projection, row)
        }
        route != null -> {
            selectedKey.value = row.key
            attemptReceiver.value = row
            authorizedReceiver.value = null
            pendingCast.value = true
            // The returned token ties this choice to the LaunchedEffect and the timeout; a later
            // select replaces it.
            val token = WifiCastController.select(route)
            connectAttempt.longValue = token
            // Any earlier timeout is cancelled so it cannot act on this new attempt.
            switchJob.value?.cancel()
            switchJob.value = reportScope.launch {
                // After 20 seconds the connect is cancelled only if the same attempt is still
                // pending.
                delay(20_000)
                if (pendingCast.value && cast.value.connectAttempt == token) {
                    WifiCastController.cancelConnect(token)
                    pendingCast.value = false
                    message.value = "Cast receiver did not connect"
                }
            }
        }
        else -> {
            // An advert alone carries no description: its address goes to the address prompt.
            receiverIp.value = row.address.orEmpty()
            receiverPairAgain.value = false
            receiverIpOpen.value = true
        }
    }
}
