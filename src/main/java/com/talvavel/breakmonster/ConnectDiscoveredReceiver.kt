/*
 * Connects to a receiver the user found by typing its address, running as one suspend call that
 * reads and writes the shared Compose state passed in. The device lookup and the optional
 * re-pairing run on the IO dispatcher, and the result is added to discovery. The code then refuses
 * to switch while a non-native output is active, resets the dialog state and hands a new receiver
 * row to connectTeraReceiver. Any failure other than cancellation closes the address dialog and
 * shows a message, and the busy flag is always cleared.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Looks up the receiver at the entered address, optionally pairs it again, then connects to it. */
internal suspend fun connectDiscoveredReceiver(
    discovery: WifiDiscovery,
    context: Context,
    receiverIp: MutableState<String>,
    receiverPairAgain: MutableState<Boolean>,
    selectedKey: MutableState<String?>,
    attemptReceiver: MutableState<WifiReceiver?>,
    receiverIpOpen: MutableState<Boolean>,
    message: MutableState<String>,
    authorizedReceiver: MutableState<WifiUpnp.Device?>,
    pin: MutableState<String>,
    pinError: MutableState<String>,
    pinReceiver: MutableState<WifiReceiver?>,
    requesting: MutableState<Boolean>,
    discloseCallPermission: MutableState<Boolean>,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    projection: ManagedActivityResultLauncher<Intent, ActivityResult>,
    receiverIpBusy: MutableState<Boolean>
) {
    try {
        val device = withContext(Dispatchers.IO) { lookupDlnaDevice(context, receiverIp) }
        if (receiverPairAgain.value) {
            withContext(Dispatchers.IO) { pairAgainReceiver(context, device) }
        }
        // The device is added to discovery before the active-output check, so it stays listed even
        // if the switch is refused below.
        discovery.addDevice(device)
        // An active output that is not the native master must be disconnected before switching.
        val alive = WifiMasterService.state.value
        // error() throws IllegalStateException, which the handler below catches, so the user sees
        // "Receiver not reachable: Disconnect the current output first".
        if (alive.active && !alive.nativeMaster) error("Disconnect the current output first")
        // The key is "dlna:" followed by the device id, so device "abc" gets the key "dlna:abc".
        val row = WifiReceiver(
            key = "dlna:${device.id}",
            name = device.name,
            address = device.address.hostAddress,
            protocols = setOf("DLNA"),
            dlna = device,
        )
        selectedKey.value = row.key
        attemptReceiver.value = row
        receiverIpOpen.value = false
        // Clearing this means the next lookup does not re-pair unless the user asks again.
        receiverPairAgain.value = false
        message.value = ""
        connectTeraReceiver(
            context, authorizedReceiver, selectedKey, attemptReceiver, pin, pinError,
            pinReceiver, requesting, message, discloseCallPermission, permission,
            projection, row,
        )
    } catch (error: CancellationException) {
        // Rethrowing lets coroutine cancellation carry on instead of being shown as an unreachable
        // receiver.
        throw error
    } catch (error: Exception) {
        receiverIpOpen.value = false
        message.value = "Receiver not reachable: ${error.message.orEmpty()}"
    } finally {
        // This runs on success, failure and cancellation, so the busy indicator never stays on.
        receiverIpBusy.value = false
    }
}
