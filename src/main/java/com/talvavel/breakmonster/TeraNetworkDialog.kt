/*
 * Shows a network diagnostics popup for the Wi-Fi audio sender, with a nested router setup popup.
 * TeraNetworkDialog picks a host to check, then polls local link diagnostics and sender metrics
 * every 1250 ms while it is composed. It maps live, cast and scan state, plus an on-demand TCP
 * test result, into labelled status rows drawn by NetworkLine. Both popups share the remembered
 * warning text, which both the test button and the router admin button can set. The router popup
 * reads the gateway from the latest local poll, so that button stays disabled until a poll reports
 * a gateway.
 */
package com.talvavel.breakmonster

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Draws one row split 0.85 to 1.15 between the label and a value coloured by tone, followed by a
 * divider. Both strings pass through AppLanguage.text.
 */
@Composable
private fun NetworkLine(name: String, value: String, tone: NetworkTone) { Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) { Text(AppLanguage.text(name), Modifier.weight(.85f), color = Color(0xFFE5ECE8), fontSize = 10.sp, fontWeight = FontWeight.SemiBold, lineHeight = 13.sp); Text(AppLanguage.text(value), Modifier.weight(1.15f), color = tone.color, fontSize = 10.sp, textAlign = TextAlign.End, lineHeight = 13.sp) }; HorizontalDivider(color = Color(0xFF334039)) }

@Composable
internal fun TeraNetworkDialog(live: WifiMasterState, cast: WifiCastState, scan: WifiDiscoveryState, rows: List<WifiReceiver>, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val target = live.nativeOutputs.values.firstOrNull { it.playing }
    val host = target?.device?.location?.let(Uri::parse)?.host ?: live.castTarget?.address ?: live.receiver?.location?.let(Uri::parse)?.host
    val local = remember { mutableStateOf<WifiNetworkDiagnostics.LocalLink?>(null) }
    // Separates "not polled yet" from "polled and found no link", so LAN STATUS can choose between
    // UNKNOWN and BAD.
    val localChecked = remember { mutableStateOf(false) }
    val stats = remember { mutableStateOf<WifiAudioLinkMetrics?>(null) }
    val result = remember { mutableStateOf<WifiNetworkDiagnostics.Result?>(null) }
    val testing = remember { mutableStateOf(false) }
    val router = remember { mutableStateOf(false) }
    val expanded = remember { mutableStateOf(false) }
    val warning = remember { mutableStateOf("") }
    // Poll the local link and sender metrics while the dialog is shown.
    LaunchedEffect(host) {
        // Keyed on host, so the loop restarts when the target host changes and stops when the
        // dialog leaves composition.
        while (true) {
            // Any failure in the local check becomes null, and after the first pass LAN STATUS
            // shows that as no local Wi-Fi or Ethernet.
            local.value = withContext(Dispatchers.IO) { runCatching { WifiNetworkDiagnostics.local(ctx, host) }.getOrNull() }
            localChecked.value = true
            stats.value = WifiMasterService.networkMetrics()
            delay(1250)
        }
    }
    // Audio counts as confirmed if any native output is playing. Otherwise the stream must be
    // active, and CAST also needs an owned, playing cast session. Other protocols need bytes sent
    // and at least one client.
    val audioConfirmed = live.nativeOutputs.values.any { it.playing } ||
            (live.active && if (live.protocol == "CAST") cast.owned && cast.playing else live.bytes > 0 && live.clients > 0)
    val reconnecting = live.recovering || live.nativeOutputs.values.any { it.reconnecting }
    TeraPopup(
        "NETWORK", onDismiss, TeraPopupSize.NETWORK, footer = {
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                // Clearing the warning and setting testing first disables the button and shows
                // "Checking…". The coroutine runs in the composition scope, so closing the dialog
                // cancels the test.
                TeraPopupButton("TEST NETWORK", { warning.value = ""; testing.value = true; scope.launch {
                    try {
                        // Candidate endpoints are the native output devices, the current receiver
                        // if present, and the DLNA scan results. They are passed with the
                        // advertised set to build the probe list.
                        val endpoints = (live.nativeOutputs.values.map { it.device } + listOfNotNull(live.receiver) + scan.dlna)
                            .let { WifiNetworkDiagnostics.endpoints(it, scan.advertised) }
                        result.value = WifiNetworkDiagnostics.test(ctx, endpoints)
                    } catch (e: CancellationException) { throw e } catch (e: Exception) {
                        result.value = null; warning.value = "Network test unavailable"
                    } finally { testing.value = false }
                } }, enabled = !testing.value, modifier = Modifier.weight(1f))
                TeraPopupButton("ROUTER SETUP", { router.value = true }, modifier = Modifier.weight(1f))
            }
        }
    ) {
        val link = local.value
        // Polled with a link gives GOOD, polled without one gives BAD, and not yet polled gives
        // UNKNOWN.
        NetworkLine("LAN STATUS", link?.name ?: if (localChecked.value) "No local Wi-Fi or Ethernet" else "Not checked", when { link != null -> NetworkTone.GOOD; localChecked.value -> NetworkTone.BAD; else -> NetworkTone.UNKNOWN })
        NetworkLine("RECEIVERS", if (rows.isNotEmpty()) "${rows.size} available" else if (scan.scanning) "Scanning…" else "No receivers found", if (rows.isNotEmpty()) NetworkTone.GOOD else if (scan.scanning) NetworkTone.UNKNOWN else NetworkTone.WARN)
        // Branch order sets priority: reconnecting outranks paused, and paused outranks confirmed
        // delivery. An active stream without confirmation gets WARN, and an active RTP stream is
        // labelled one-way.
        NetworkLine("AUDIO LINK", when { reconnecting -> "Reconnecting…"; live.paused || (live.protocol == "CAST" && cast.owned && cast.paused) -> "Paused"; audioConfirmed -> "Audio delivery observed"; live.active && live.protocol == "RTP" -> "One-way RTP · delivery unconfirmed"; live.active -> "Waiting for receiver audio"; live.popupNotice?.phase == WifiCastPopupPhase.DISCONNECTED -> "Connection interrupted"; else -> "No active stream" }, when { reconnecting || live.paused || (live.active && !audioConfirmed) -> NetworkTone.WARN; audioConfirmed -> NetworkTone.GOOD; live.popupNotice?.phase == WifiCastPopupPhase.DISCONNECTED -> NetworkTone.BAD; else -> NetworkTone.UNKNOWN })
        val signal = link?.signal
        NetworkLine("WI-FI SIGNAL", if (signal != null) "$signal dBm" else if (link?.isWifi == false) "Ethernet · no Wi-Fi reading" else "Not available", when {
            signal == null -> NetworkTone.UNKNOWN
            // Example: -60 dBm is GOOD, -70 is WARN and -80 is BAD. A missing reading on a
            // non-Wi-Fi link is shown as Ethernet.
            signal >= -67 -> NetworkTone.GOOD
            signal >= -78 -> NetworkTone.WARN
            else -> NetworkTone.BAD
        })
        // An attemptCount of 0 means no endpoint was probed. Zero replies is BAD and an unstable
        // result is WARN. Each non-null assertion runs only after the first branch has handled a
        // null result.
        NetworkLine("STABILITY", if (testing.value) "Checking…" else when (val item = result.value) { null -> "Run TEST NETWORK"; else -> if (item.attemptCount == 0) "No local test endpoint" else if (item.replyCount == 0) "No TCP replies" else if (item.unstable) "Unstable test result" else "Stable in test" }, when { testing.value || result.value == null || result.value!!.attemptCount == 0 -> NetworkTone.UNKNOWN; result.value!!.replyCount == 0 -> NetworkTone.BAD; result.value!!.unstable -> NetworkTone.WARN; else -> NetworkTone.GOOD })
        val stat = stats.value
        // No metrics, or both AF31 counters at zero, means waiting. Only unconfirmed packets reads
        // "not confirmed", both counts nonzero reads "partly", and only accepted packets reads
        // "marked". Any unconfirmed packet gives WARN.
        NetworkLine("PRIORITY", if (stat == null || (stat.af31Accepted == 0L && stat.af31Unconfirmed == 0L)) "AF31 · waiting for audio traffic" else if (stat.af31Accepted == 0L) "AF31 not confirmed locally" else if (stat.af31Unconfirmed != 0L) "AF31 partly marked" else "AF31 marked locally", if (stat == null || (stat.af31Accepted == 0L && stat.af31Unconfirmed == 0L)) NetworkTone.UNKNOWN else if (stat.af31Unconfirmed != 0L) NetworkTone.WARN else NetworkTone.GOOD)
        Text(AppLanguage.text("Router priority is not verified here."), color = Color(0xFFB3BDB7), fontSize = 9.sp, lineHeight = 12.sp)
        result.value?.probes?.takeIf { it.isNotEmpty() }?.let { probes ->
            Text(AppLanguage.text("RECEIVER TEST"), color = Color(0xFFB3BDB7), fontSize = 9.sp, lineHeight = 12.sp)
            // Each probe shows replies over samples with an optional median. For example, 4
            // replies of 5 samples with a median of 12 shows "4/5 · 12 ms". The endpoint name is
            // not passed through AppLanguage.text.
            probes.forEach { probe -> Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp), Alignment.Top) { Text(probe.endpoint.name, Modifier.weight(1f), color = Color(0xFFB3BDB7), fontSize = 10.sp, lineHeight = 13.sp); Text("${probe.replies.size}/${probe.samples.size}${probe.medianMs?.let { " · $it ms" }.orEmpty()}", color = Color(0xFFB3BDB7), fontSize = 10.sp, lineHeight = 13.sp) } }
        }
        // The details toggle appears only once a test result or sender metrics exist.
        if (result.value != null || stats.value != null) TeraPopupButton(if (expanded.value) "HIDE DETAILS" else "NETWORK DETAILS", { expanded.value = !expanded.value })
        if (expanded.value) {
            // Interruptions are always listed. The PCM drop, slow client and HLS error counters
            // are left out when they are null.
            stats.value?.let { item -> listOf("Stream interruptions: ${item.interruptions}", item.droppedPcmFrames?.let { "PCM frames dropped in sender buffer: $it" }, item.slowPcmClients?.let { "Slow PCM client disconnects: $it" }, item.hlsRequestErrors?.let { "HLS request errors: $it" }).filterNotNull().forEach { Text(AppLanguage.text(it), color = Color(0xFFB3BDB7), fontSize = 10.sp, lineHeight = 13.sp) } }
            Text(AppLanguage.text("TCP time is not audio latency. Audio packet loss is unmeasured."), color = Color(0xFFB3BDB7), fontSize = 10.sp, lineHeight = 13.sp)
        }
        if (warning.value.isNotEmpty()) Text(AppLanguage.text(warning.value), color = NetworkTone.WARN.color, fontSize = 10.sp, lineHeight = 13.sp)
    }
    // Read from the latest poll. If it is null, the admin button is disabled and a note explains
    // why.
    val gateway = local.value?.gateway
    if (router.value) TeraPopup("ROUTER SETUP", { router.value = false }, TeraPopupSize.NETWORK, footer = {
        TeraPopupButton("OPEN ROUTER ADMIN", {
            // The gateway is used directly as the view intent's data. A missing browser or a
            // security refusal sets the shared warning rather than crashing.
            if (gateway != null) try { ctx.startActivity(Intent(Intent.ACTION_VIEW, gateway)) } catch (_: ActivityNotFoundException) { warning.value = "Browser unavailable" } catch (_: SecurityException) { warning.value = "Browser unavailable" }
        }, enabled = gateway != null)
    }) {
        // Fixed setup checklist for the router, each line passed through AppLanguage.text.
        listOf("WMM — ON", "QoS for TERAPHON devices — HIGH", "AP / Client Isolation — OFF only on the private TERAPHON network.", "Allow local multicast and receiver discovery.", "For larger venues, use a separate private TERAPHON SSID.", "No port forwarding is needed.", "Only the network administrator changes router settings.").forEach { Text(AppLanguage.text(it), color = Color(0xFFE5ECE8), fontSize = 10.sp, lineHeight = 13.sp) }
        if (warning.value.isNotEmpty()) Text(AppLanguage.text(warning.value), color = NetworkTone.WARN.color, fontSize = 10.sp)
        if (gateway == null) Text(AppLanguage.text("Private router address not found"), color = NetworkTone.UNKNOWN.color, fontSize = 10.sp)
    }
}
