package com.talvavel.breakmonster

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A text action drawn with the rails, as the rail buttons are. */
@Composable
fun TeraTextButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    TeraRailButton(label, onClick, modifier)
}

/** One icon cell of the action bar: gold while selected, dimmed while disabled. */
@Composable
fun TeraActionButton(
    icon: String,
    accessibilityLabel: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    selected: Boolean = false,
    modifier: Modifier = Modifier
) {
    val tint = when {
        !enabled -> TeraRailOffText.copy(alpha = 0.38f)
        selected -> TeraChromeGold
        else -> TeraRailOffText
    }
    Box(
        modifier
            .semantics { contentDescription = AppLanguage.text(accessibilityLabel) }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .teraRails(on = selected, fillTint = TeraChromeActions),
        contentAlignment = Alignment.Center
    ) { TeraIcon(icon, tint, null, 22.dp) }
}

/** A labelled choice: the chosen option on a rail button that opens the list of options. */
@Composable
fun TeraProfessionalDropdown(
    label: String,
    selectedLabel: String,
    options: List<String>,
    onSelected: (String) -> Unit,
    helpText: String? = null
) {
    var open by remember { mutableStateOf(false) }
    var chosen by remember(selectedLabel) { mutableStateOf(selectedLabel) }
    Column(Modifier.fillMaxWidth()) {
        Text(label, color = TeraChromeGold, fontSize = 13.sp)
        Box {
            TeraRailButton(chosen, { open = true }, Modifier.fillMaxWidth(), fitted = true)
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                options.forEach { option ->
                    DropdownMenuItem(text = { Text(option) }, onClick = { open = false; chosen = option; onSelected(option) })
                }
            }
        }
        if (helpText != null) Text(helpText, color = TeraRailOffText, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
    }
}
