/*
 * Shows two stacked single-line inputs, 9dp apart, that write each edit straight into the caller's
 * MutableState holders, so the caller reads the current text from them; being a composable lambda,
 * an instance can go wherever a @Composable () -> Unit is expected.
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

internal class TeraLibraryWheelSaveFields(private val saveName: MutableState<String>,private val adminKey: MutableState<String>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
            OutlinedTextField(value=saveName.value,onValueChange={saveName.value=it},label={Text("Save name")},singleLine=true)
            // Only the on-screen text is masked; adminKey still holds the unmasked characters.
            OutlinedTextField(value=adminKey.value,onValueChange={adminKey.value=it},label={Text("Admin key")},visualTransformation=PasswordVisualTransformation(),singleLine=true)
        }
    }
}
