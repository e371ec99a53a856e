/*
 * Draws one receiver row of the Wi‑Fi audio dialog. The class is built with the row's flags, the
 * dialog's shared state holders and its activity launchers, and invoking it composes the row.
 * Tapping the row body hands all of that shared state to selectReceiver. A managed row also shows
 * a disconnect button, an ON/WAIT badge and a volume slider. Native rows act on their own DLNA
 * device id through WifiMasterService; other rows use the service-wide disconnect and receiver
 * commands.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Takes state holders instead of plain values, so reads inside invoke recompose when they change
 * and writes from click handlers reach the dialog that owns them. managed switches between the
 * connected layout and the plain OFF label.
 */
internal class WifiAudioDialogRowContent(val managed: Boolean, val native: Boolean, val target: WifiNativeOutputs.Target?, val accent: Color, val row: WifiReceiver, val live: State<WifiMasterState>, val cast: State<WifiCastState>, val reportScope: CoroutineScope, val context: Context, val projection: ManagedActivityResultLauncher<Intent, ActivityResult>, val permission: ManagedActivityResultLauncher<String, Boolean>, val requesting: MutableState<Boolean>, val receiverIpBusy: MutableState<Boolean>, val pinReceiver: MutableState<WifiReceiver?>, val message: MutableState<String>, val selectedKey: MutableState<String?>, val pendingCast: MutableState<Boolean>, val switchJob: MutableState<Job?>, val connectAttempt: MutableLongState, val attemptReceiver: MutableState<WifiReceiver?>, val authorizedReceiver: MutableState<WifiUpnp.Device?>, val pin: MutableState<String>, val pinError: MutableState<String>, val discloseCallPermission: MutableState<Boolean>, val receiverIp: MutableState<String>, val receiverPairAgain: MutableState<Boolean>, val receiverIpOpen: MutableState<Boolean>, val ink: Color) {
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(horizontal = 7.dp)) {
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                // The row can be tapped only when it is not managed, no request or receiver-IP
                // work is running and no PIN prompt is open, so a second selection cannot start
                // while one is pending.
                val enabled = !managed && !requesting.value && !receiverIpBusy.value && pinReceiver.value == null
                Row(Modifier.weight(1f).heightIn(min = 48.dp).clickable(enabled) {
                    selectReceiver(reportScope, message, live, cast, selectedKey, pendingCast, switchJob, connectAttempt, attemptReceiver, context, authorizedReceiver, pin, pinError, pinReceiver, requesting, discloseCallPermission, permission, projection, receiverIp, receiverPairAgain, receiverIpOpen, row)
                }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The first matching branch picks the icon: the launcher image for native
                    // rows, the cast icon when the row has a cast route, and the radio tower
                    // otherwise.
                    when {
                        native -> Image(painterResource(R.drawable.ic_launcher_foreground), contentDescription = null, modifier = Modifier.size(22.dp))
                        row.castRoute != null -> TeraphonCastIcon(accent, Modifier.size(16.dp))
                        else -> TeraphonRadioTower(Modifier.size(16.dp), accent)
                    }
                    Column(Modifier.weight(1f)) {
                        Text(row.name, color = ink, fontSize = 10.sp, lineHeight = 13.sp)
                        row.address?.let { address -> Text(address, color = Color(0xFF9EA7A2), fontSize = 9.sp, lineHeight = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                        // When target is null, target?.reconnecting == true is false, so a managed
                        // non-native row shows the label only while the live master state is
                        // recovering.
                        if (target?.reconnecting == true || (managed && !native && live.value.recovering)) Text(AppLanguage.text("Reconnecting\u2026"), color = Color.LightGray, fontSize = 10.sp)
                    }
                }
                if (managed) {
                    Box(Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp).clickable(onClickLabel = AppLanguage.text("Disconnect receiver"), role = Role.Button, onClick = {
                        if (native) row.dlna?.let { d -> WifiMasterService.removeNativeReceiver(d.id) } else WifiMasterService.disconnect(context)
                        if (selectedKey.value == row.key) selectedKey.value = null
                    }),
                        contentAlignment = Alignment.Center) {
                        // ON means audio is actually flowing. For native rows that is the target's
                        // playing flag, and for others it is isActiveAudioOutput over the live and
                        // cast state. Anything else reads WAIT.
                        val active = if (native) target?.playing == true else isActiveAudioOutput(row, live.value, cast.value)
                        Text(AppLanguage.text(if (active) "ON" else "WAIT"), modifier = Modifier.background(if (active) accent else Color.Transparent, RoundedCornerShape(5.dp)).padding(8.dp, 4.dp), color = if (active) Color(0xFF102016) else Color(0xFF9EA7A2), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                } else Text(AppLanguage.text("OFF"), modifier = Modifier.padding(9.dp, 0.dp), color = Color(0xFF9EA7A2), fontSize = 9.sp)
            }
            if (managed) {
                // A missing volume disables the slider and draws it at 0. For example, a native
                // row with target null gives volume null, which becomes ReceiverVolume(..., 0,
                // enabled = false).
                val volume = if (native) target?.volume else live.value.volume
                // Slider changes go to setNativeVolume for the native device, or as a "volume"
                // receiver command to the service for other rows.
                ReceiverVolume(AppLanguage.text("VOLUME"), volume ?: 0, accent, enabled = volume != null) { v -> if (native) row.dlna?.let { d -> WifiMasterService.setNativeVolume(d.id, v) } else WifiMasterService.receiverCommand("volume", v) }
            }
        }
    }
}
