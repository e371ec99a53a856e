/*
 * Builds a text-to-speech editor row with a multi-line text field on the left and a 64 dp rail of
 * paste, clear and mic actions on the right. The text is not held here: typing, paste and clear
 * all go through onTextChange, and the field shows whatever the caller passes back as text. The
 * phone flag switches font sizes, line counts and spacing, and decides whether the row and the
 * rail fill the available height. The mic button reports touches to the caller's micTouch, and its
 * rail styling follows the caller's micPressed.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless: the caller must feed each value from onTextChange back in as text, or edits, pastes
 * and clears will not show.
 */
@Composable
fun TeraTtsEditorContent(
    phone: Boolean,
    editorVerticalPadding: Dp,
    editorActionGap: Dp,
    ink: Color,
    accent: Color,
    text: String,
    onTextChange: (String) -> Unit,
    muted: Color,
    editorActionHeight: Dp,
    clipboard: ClipboardManager,
    keyboard: SoftwareKeyboardController?,
    onVoiceInput: () -> Unit,
    micTouch: MutableInteractionSource,
    micPressed: State<Boolean>,
) {
    // The end padding is half the start padding, so the rail sits nearer the edge than the text
    // does; on phone the row also stretches to full height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (phone) Modifier.fillMaxHeight() else Modifier)
            .padding(start = 12.dp, top = editorVerticalPadding, end = 6.dp, bottom = editorVerticalPadding),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The weight gives the text column all width left after the 64 dp rail and the 6 dp gap.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(if (phone) 4.dp else 9.dp),
        ) {
            // Every edit is cut to its first 400 characters, so typing past the limit has no
            // effect. The field shows 2 to 4 lines on phone and 4 to 7 otherwise.
            BasicTextField(
                value = text,
                onValueChange = { onTextChange(it.take(400)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = if (phone) 48.dp else 124.dp)
                    .testTag("tts-text"),
                textStyle = TextStyle(
                    color = ink,
                    fontSize = if (phone) 21.sp else 19.sp,
                    lineHeight = if (phone) 26.sp else 24.sp,
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                singleLine = false,
                maxLines = if (phone) 4 else 7,
                minLines = if (phone) 2 else 4,
                cursorBrush = SolidColor(accent),
                decorationBox = TeraTtsDecoration(text = text, muted = muted, phone = phone),
            )
        }
        // The rail keeps a fixed width and, on phone, matches the row's full height.
        Column(
            modifier = Modifier
                .width(64.dp)
                .then(if (phone) Modifier.fillMaxHeight() else Modifier),
            verticalArrangement = Arrangement.spacedBy(editorActionGap),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TeraRailButton(
                "PASTE",
                {
                    // If the clipboard holds no text, getText yields null and nothing changes.
                    // Pasted text is added at the end, not at the cursor, and the result is capped
                    // at 400: with 390 characters already present, only the first 10 of a
                    // 20-character paste remain.
                    clipboard.getText()?.text?.let { pasted ->
                        onTextChange((text + pasted).take(400))
                    }
                },
                Modifier
                    .fillMaxWidth()
                    .height(editorActionHeight)
                    .testTag("tts-paste"),
                ink = accent,
                textSize = 10.sp,
                minHeight = editorActionHeight,
                horizontalPadding = 2.dp,
            )
            // Clearing sends an empty string through the same callback as typing.
            TeraRailButton(
                "CLEAR",
                { onTextChange("") },
                Modifier
                    .fillMaxWidth()
                    .height(editorActionHeight)
                    .testTag("tts-clear"),
                ink = accent,
                textSize = 10.sp,
                minHeight = editorActionHeight,
                horizontalPadding = 2.dp,
            )
            // The mic button is twice the action height. Its click hides the soft keyboard first,
            // when a controller is present, and then calls onVoiceInput.
            IconButton(
                onClick = {
                    keyboard?.hide()
                    onVoiceInput()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(editorActionHeight * 2)
                    .teraRails(pressed = micPressed.value)
                    .testTag("tts-mic"),
                interactionSource = micTouch,
            ) {
                TeraIcon("MIC", accent)
            }
        }
    }
}
