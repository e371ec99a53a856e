/*
 * A single-line search field that hides the soft keyboard and passes the trimmed query to onSearch
 * when the keyboard action fires. The text is controlled by the caller, who holds value and
 * receives edits through onValueChange. A trailing mic button calls onVoice, and its presses are
 * read back to set the pressed flag given to teraRails. Text size follows the device's smallest
 * screen width.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.sp

@Composable
fun TeraSearchInput(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    onSearch: (String) -> Unit,
    onVoice: () -> Unit,
    enabled: Boolean = true
) {

    val widthDp = LocalConfiguration.current.smallestScreenWidthDp

    // A smallest width under 600dp, such as 411, gives 14sp, while 600 or more gives 16sp. The
    // same style is used for both the placeholder and the input text.
    val textSize = if (widthDp < 600) {
        14.sp
    } else {
        16.sp
    }

    val textStyle = TextStyle(
        fontSize = textSize
    )
    val keyboardController = LocalSoftwareKeyboardController.current
    // Remembered so one source survives recomposition: the button emits presses into it and
    // isPressed collects them.
    val source = remember { MutableInteractionSource() }
    val isPressed by source.collectIsPressedAsState()
    fun submit() {
        val cleanQuery = value.trim()

        // Whitespace-only input such as "  " trims to empty and submits nothing, and a disabled
        // field ignores submits.
        if (enabled && cleanQuery.isNotEmpty()) {
            keyboardController?.hide()
            onSearch(cleanQuery)
        }
    }

    // Both the Search and Done keyboard actions go through submit, so the same checks apply to
    // either key.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,

        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        placeholder = {
            Text(
                text = hint,
                style = textStyle
            )
        },
        trailingIcon = {
            IconButton(
                onClick = onVoice,

                modifier = Modifier.teraRails(pressed = enabled && isPressed),
                enabled = enabled,
                interactionSource = source
            ) {
                TeraIcon("MIC", LocalContentColor.current, "Voice Search")
            }
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            imeAction = ImeAction.Search
        ),
        keyboardActions = KeyboardActions(
            onSearch = { submit() },
            onDone = { submit() }
        ),
        textStyle = textStyle
    )
}
