/*
 * Shows a masked PIN field that writes straight into the shared pin state. Each edit clears any
 * pairing error. The field is locked while pinBusy is set, and a non-blank error appears in the
 * error colour below it.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.sp

@Composable
internal fun PinEntryField(
    pin: MutableState<String>,
    pinBusy: MutableState<Boolean>,
    pinError: MutableState<String>
) {
    Column {
        OutlinedTextField(
            value = pin.value,
            onValueChange = {
                // Keep only ASCII digits, at most four.
                pin.value = it.filter { c -> c in '0'..'9' }.take(4)
                pinError.value = ""
            },
            enabled = !pinBusy.value,
            label = { Text("Receiver PIN (sent only to the receiver's pairing port)") },
            textStyle = TextStyle(fontSize = 12.sp),
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
        )
        // A whitespace-only error counts as no error and shows nothing.
        if (pinError.value.isNotBlank()) {
            Text(
                text = pinError.value,
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}
