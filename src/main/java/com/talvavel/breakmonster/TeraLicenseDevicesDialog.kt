/*
 * Renders one Compose dialog body that switches between an activation form and a release
 * confirmation, depending on whether releaseDevice holds a device. All remote work goes through
 * runAction. It refuses to start while busy, sets a wait status, runs the request through
 * commerce.launchDeviceAction, and turns any exception other than cancellation into status text.
 * Server replies are checked with require calls, so a malformed reply ends as an error message
 * rather than partial state. Edits to the code clear the device list and the copy button, and each
 * status other than the wait message is announced politely and scrolled into view after the next
 * frame.
 */
package com.talvavel.breakmonster

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.Build
import android.os.PersistableBundle
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.sp
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Matches only after separators are stripped: TP1 followed by exactly 26 characters from the
 * listed digit and letter class, so the core code is 29 characters long.
 */
private val activationPattern =
    Regex("TP1[0-9A-HJKMNP-TV-Z]{26}")
/**
 * Whitespace and hyphens may appear anywhere in a code and are removed before matching.
 */
private val codeSeparators =
    Regex("[\\s-]")

@Composable
fun TeraLicenseDevicesDialog(commerce: TeraCommerce) {
    val context = LocalContext.current
    val manager = LocalFocusManager.current
    val statusFocus = remember { BringIntoViewRequester() }
    var code by remember { mutableStateOf("") }
    // Non-null only while the field holds a code returned by the server; it drives the copy button
    // and is cleared by any edit.
    var copiedCode by remember { mutableStateOf<String?>(null) }
    var status by remember { mutableStateOf("") }
    // True while a request is in flight; it disables the field and every button, and runAction
    // ignores calls while it is set.
    var busy by remember { mutableStateOf(false) }
    var devices by remember { mutableStateOf<List<TeraLicensedDevice>>(emptyList()) }
    // When set, the dialog shows the release confirmation for this device instead of the form.
    var releaseDevice by remember { mutableStateOf<TeraLicensedDevice?>(null) }

    // Inner separators are kept, so " tp1-0abc… " becomes "TP1-0ABC…", and that is the form sent
    // to the server by input().
    fun canonicalCode(): String =
        code.trim().uppercase(Locale.ROOT)

    // The 120 limit applies to the canonical text with separators; after stripping them, the
    // remainder must match in full, so "tp1 " plus 26 valid characters passes, while a core of 28
    // characters fails.
    fun validCode(): Boolean =
        canonicalCode().length <= 120 &&
            canonicalCode().replace(codeSeparators, "")
                .matches(activationPattern)

    fun input(): JSONObject =
        JSONObject().put("code", canonicalCode())

    fun runAction(action: suspend () -> Unit) {
        if (busy) return
        // Only the release path is stopped here, because activation and device listing validate
        // before calling and the recovery request needs no code; an invalid code also drops the
        // pending confirmation.
        if (!validCode() && releaseDevice != null) {
            releaseDevice = null
            status = "Enter a valid TP1 activation code."
            return
        }
        manager.clearFocus()
        busy = true
        status = "WAIT..."
        commerce.launchDeviceAction {
            try {
                action()
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so it propagates instead of being shown as an error,
                // and the finally block still clears busy.
                throw failure
            } catch (failure: Exception) {
                status =
                    commerce.errorText(failure)
            } finally {
                busy = false
            }
        }
    }

    // Checks the device count and each entry; any mismatch throws, runAction turns it into status
    // text, and the previous list stays in place.
    suspend fun loadDevices() {
        val response = commerce.deviceRequest(
            "devices", input()
        )
        val usage =
            requireNotNull(TeraDeviceUsage.from(response))
        val array =
            response.getJSONArray("devices")
        // The array length must equal the used count; for example, used 2 with three entries
        // fails.
        require(array.length() == usage.used)
        devices =
            List(array.length()) { index ->
                val entry =
                    array.getJSONObject(index)
                val id =
                    entry.getString("deviceId")
                // Each device id must be exactly 16 lowercase hex characters.
                require(
                    id.matches(Regex("[a-f0-9]{16}"))
                )
                TeraLicensedDevice(
                    id,
                    entry.getInt("slot"),
                    entry.getBoolean("thisDevice")
                )
            }
        status =
            "Active devices: ${usage.used} of ${usage.limit}"
    }

    // Copied into a local so the lambdas below see a fixed, non-null device even if releaseDevice
    // changes.
    val target = releaseDevice

    if (target != null) {
        Text(
            AppLanguage.text("RELEASE DEVICE?")
        )
        Text(
            AppLanguage.text(
                "Release device %s?"
                    .replace(
                        "%s",
                        target.slot.toString()
                    )
            )
        )
        if (target.current) {
            Text(
                AppLanguage.text(
                    "Keep your activation code to activate this device again."
                )
            )
        }
        TeraPopupButton(
            "RELEASE",
            onClick = {
                runAction {
                    // The release request carries both the canonical code and the chosen device
                    // id.
                    val response =
                        commerce.deviceRequest(
                            "release",
                            input().put(
                                "deviceId",
                                target.id
                            )
                        )
                    require(
                        response.getBoolean(
                            "released"
                        )
                    )
                    // The device is removed locally without reloading the list; usage is then
                    // refreshed through commerce.
                    devices =
                        devices.filterNot {
                            it.id == target.id
                        }
                    releaseDevice = null
                    // Only when the released device is the one running the app is it also released
                    // in commerce.
                    if (target.current) {
                        commerce.releaseCurrent()
                    }
                    status =
                        "Device released. A replacement device can now activate."
                    commerce.loadDeviceUsage()
                }
            },
            enabled = !busy
        )
        TeraPopupButton(
            "CANCEL",
            onClick = {
                releaseDevice = null
                status = ""
            },
            enabled = !busy
        )
    } else {
        val textStyle =
            TextStyle(fontSize = 19.sp)

        // Each edit caps the text at 120 characters, the same bound validCode uses, and discards
        // the copy button and the device list, which belonged to the previous code.
        OutlinedTextField(
            value = code,
            onValueChange = {
                code = it.take(120)
                copiedCode = null
                devices = emptyList()
                status = ""
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            readOnly = false,
            textStyle = textStyle,
            label = { Text(AppLanguage.text("ACTIVATION CODE")) },
            placeholder = { Text("TP1…") },
            singleLine = false,
            maxLines = 3,
            keyboardOptions = KeyboardOptions(
                capitalization =
                    KeyboardCapitalization.Characters,
                autoCorrectEnabled = false,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = { manager.clearFocus() }
            )
        )
        Text(
            AppLanguage.text(
                "Enter your activation code. One TERAPHON license supports 3 devices."
            )
        )
        // The button is enabled for any non-blank text, so the full check happens on click and a
        // bad code only sets a status.
        TeraPopupButton(
            "ACTIVATE",
            onClick = {
                if (!validCode()) {
                    status =
                        "Enter a valid TP1 activation code."
                } else runAction {
                    val response =
                        commerce.deviceRequest(
                            "activate", input()
                        )
                    require(
                        response.getBoolean("active")
                    )
                    // The request has already succeeded at this point; the message only reflects
                    // whether commerce confirms the activation.
                    val refreshResult =
                        commerce.activateConfirmed()
                    status =
                        if (refreshResult) {
                            "TERAPHON was successfully activated on this device."
                        } else {
                            "Activation recorded. Refresh to confirm the license."
                        }
                }
            },
            enabled = !busy &&
                code.trim().isNotBlank()
        )
        // The request is sent only when a purchase is confirmed or commerce reports a connection
        // problem; otherwise a hint is shown without any request.
        TeraPopupButton(
            "SHOW ACTIVATION CODE",
            onClick = {
                if (!commerce.isPurchased() &&
                    !commerce.connectionProblem
                ) {
                    status =
                        "There is no confirmed purchase on this device yet. You can choose a plan or enter an activation code."
                } else runAction {
                    // This request sends no body and does not depend on the typed code.
                    val response =
                        commerce.deviceRequest(
                            "activation-code",
                            null
                        )
                    val recovered =
                        response.getString("code")
                    require(
                        recovered.length <= 120 &&
                            recovered.replace(
                                codeSeparators,
                                ""
                            ).matches(activationPattern)
                    )
                    code = recovered
                    copiedCode = recovered
                    loadDevices()
                }
            },
            enabled = !busy
        )
        // The button copies the code as recovered, not whatever the field holds later.
        copiedCode?.let { recovered ->
            TeraPopupButton(
                "COPY ACTIVATION CODE",
                onClick = {
                    val clipboard =
                        context.getSystemService(
                            ClipboardManager::class.java
                        ) ?: return@TeraPopupButton
                    val clipData =
                        ClipData.newPlainText(
                            "TERAPHON activation code",
                            recovered
                        )
                    // Mark the clip as sensitive so the system hides it in clipboard previews.
                    if (
                        Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.TIRAMISU
                    ) {
                        // The extras become a new bundle holding only the sensitive flag.
                        clipData.description.extras =
                            PersistableBundle().apply {
                                putBoolean(
                                    ClipDescription.EXTRA_IS_SENSITIVE,
                                    true
                                )
                            }
                    }
                    clipboard.setPrimaryClip(
                        clipData
                    )
                    status =
                        "Activation code copied. Share only with your own devices."
                },
                enabled = !busy
            )
        }
        TeraPopupButton(
            "MY DEVICES",
            onClick = {
                if (!validCode()) {
                    status =
                        "Enter a valid TP1 activation code."
                } else runAction {
                    loadDevices()
                }
            },
            enabled = !busy
        )
    // One release button is shown per loaded device, only in the form view; tapping it switches to
    // the confirmation.
    for (device in devices) {
        val deviceLabel = buildString {
            append(
                AppLanguage.text(
                    "RELEASE DEVICE %s".replace(
                        "%s",
                        device.slot.toString()
                    )
                )
            )
            if (device.current) {
                append(
                    " · ${AppLanguage.text("THIS DEVICE")}"
                )
            }
        }
        TeraPopupButton(
            label = deviceLabel,
            onClick = {
                releaseDevice = device
                status = ""
            },
            enabled = !busy
        )
    }
    }
    if (status.isNotBlank()) {
        Text(
            AppLanguage.text(status),
            modifier = Modifier
                .bringIntoViewRequester(
                    statusFocus
                )
                .semantics {
                    // A polite live region lets accessibility services announce each new status
                    // without interrupting.
                    liveRegion =
                        LiveRegionMode.Polite
                }
        )
        // Keyed on status, so each new message reruns the effect; the wait message is skipped, and
        // one frame is awaited so the Text is laid out before it is brought into view.
        LaunchedEffect(status) {
            if (status != "WAIT...") {
                withFrameNanos {}
                statusFocus.bringIntoView()
            }
        }
    }
}
