/*
 * Renders the rename form's two single-line inputs stacked with 9 dp spacing, writing each
 * keystroke straight into state holders owned by the caller, so the rename button reading the same
 * holders sees the current text without any callback.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

internal class TeraLibraryWheelFields(
    private val renameName: MutableState<String>,
    private val adminKey: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
            OutlinedTextField(
                value = renameName.value,
                onValueChange = { renameName.value = it },
                label = { Text("NEW NAME") },
                singleLine = true,
            )
            // The admin key is masked on screen, but the held value stays plain text for the
            // rename request.
            OutlinedTextField(
                value = adminKey.value,
                onValueChange = { adminKey.value = it },
                label = { Text("ADMIN KEY") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation()
            )
        }
    }
}
