package com.talvavel.breakmonster

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One effect's row: toggle, depth slider and readout. All four effect states go to both the toggle
 * and the slider callbacks, so either path can update any of them.
 */
internal data class TeraTtsFullScreenRowContent(
  private val effect: TeraVoiceFx,
  private val on: Boolean,
  private val active: Color,
  private val ink: Color,
  private val selections: List<TeraVoiceFxSetting>,
  private val onSelections: (List<TeraVoiceFxSetting>) -> Unit,
  private val value: Float,
  private val detail: String,
  private val muted: Color,
  private val accent: Color,
  private val delayValue: MutableFloatState,
  private val reverbValue: MutableFloatState,
  private val chorusValue: MutableFloatState,
  private val shiftValue: MutableFloatState,
) {
  @Composable
  fun invoke() {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 5.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      TeraRailButton(
        label = effect.label,
        onClick = {
          teraTtsFullScreenToggle(
            selections = selections,
            onSelections = onSelections,
            delayValue = delayValue,
            reverbValue = reverbValue,
            chorusValue = chorusValue,
            shiftValue = shiftValue,
            effect = effect,
          )
        },
        modifier = Modifier
          .width(84.dp)
          .testTag("tts-toggle-${effect.label.lowercase()}")
          .semantics {
            // The state is spelled as "ON"/"OFF" so accessibility and tests can read it. The tag
            // uses the lowercased label, so a label "Echo" gives "tts-toggle-echo".
            contentDescription = "${effect.label} ${if (on) "ON" else "OFF"}"
          },
        on = on,
        ink = if (on) active else ink,
        textSize = 12.sp,
        weight = FontWeight.Bold,
        minHeight = 48.dp,
        fillTint = teraSlimVoice,
      )
      // Weight 1 gives the slider whatever width is left after the 84dp button, the 68dp readout
      // and 5dp padding on each side.
      TeraSlimSlider(
        value = value,
        onValueChange = {
          teraTtsFullScreenUpdateDepth(
            selections = selections,
            onSelections = onSelections,
            delayValue = delayValue,
            reverbValue = reverbValue,
            chorusValue = chorusValue,
            shiftValue = shiftValue,
            effect = effect,
            amount = it,
          )
        },
        modifier = Modifier
          .weight(1f)
          .height(48.dp)
          .testTag("tts-slider-${effect.label.lowercase()}")
          .semantics {
            // The readout text is included so the announced description follows the current depth.
            contentDescription = "${effect.label} $detail"
          },
        accent = if (on) active else muted,
        muted = Color(0xFF66786E),
      )
      FittedControlText(
        text = detail,
        modifier = Modifier.width(68.dp),
        color = if (on) accent else muted,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.End,
      )
    }
  }
}
