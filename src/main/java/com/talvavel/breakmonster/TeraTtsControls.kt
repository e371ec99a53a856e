package com.talvavel.breakmonster

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/** The announcement text box's decoration: a muted hint while the text is empty. */
internal fun TeraTtsDecoration(text: String, muted: Color, phone: Boolean): @Composable (@Composable () -> Unit) -> Unit = { innerTextField ->
    Box {
        if (text.isEmpty()) Text(AppLanguage.text("ANNOUNCEMENT"), color = muted, fontSize = if (phone) 21.sp else 19.sp)
        innerTextField()
    }
}

private fun teraTtsDepthState(effect: TeraVoiceFx, delayValue: MutableFloatState, reverbValue: MutableFloatState, chorusValue: MutableFloatState, shiftValue: MutableFloatState): MutableFloatState? = when (effect) {
    TeraVoiceFx.DELAY -> delayValue
    TeraVoiceFx.REVERB -> reverbValue
    TeraVoiceFx.CHORUS -> chorusValue
    TeraVoiceFx.FREQUENCY_SHIFTER -> shiftValue
    else -> null
}

/** Switches [effect] off, or on at its stored depth (0.75 for effects without a slider), keeping at most three. */
internal fun teraTtsFullScreenToggle(
    selections: List<TeraVoiceFxSetting>,
    onSelections: (List<TeraVoiceFxSetting>) -> Unit,
    delayValue: MutableFloatState,
    reverbValue: MutableFloatState,
    chorusValue: MutableFloatState,
    shiftValue: MutableFloatState,
    effect: TeraVoiceFx,
) {
    val depth = teraTtsDepthState(effect, delayValue, reverbValue, chorusValue, shiftValue)?.floatValue ?: 0.75f
    onSelections(
        if (selections.any { it.effect == effect }) selections.filterNot { it.effect == effect }
        else validVoiceFx(selections + TeraVoiceFxSetting(effect, depth))
    )
}

/** Stores the slider's depth and, when [effect] is selected, passes it on. */
internal fun teraTtsFullScreenUpdateDepth(
    selections: List<TeraVoiceFxSetting>,
    onSelections: (List<TeraVoiceFxSetting>) -> Unit,
    delayValue: MutableFloatState,
    reverbValue: MutableFloatState,
    chorusValue: MutableFloatState,
    shiftValue: MutableFloatState,
    effect: TeraVoiceFx,
    amount: Float,
) {
    teraTtsDepthState(effect, delayValue, reverbValue, chorusValue, shiftValue)?.floatValue = amount
    if (selections.none { it.effect == effect }) return
    onSelections(selections.map { if (it.effect == effect) it.copy(depth = amount) else it })
}
