package com.talvavel.breakmonster

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TeraTtsFullScreen(
    text: String,
    onTextChange: (String) -> Unit,
    status: String,
    busy: Boolean,
    selections: List<TeraVoiceFxSetting>,
    onSelections: (List<TeraVoiceFxSetting>) -> Unit,
    onSpeak: () -> Unit,
    onBack: () -> Unit,
    onCancel: () -> Unit,
    onVoiceInput: () -> Unit,
    resetKey: Int,
    speechRate: Float,
    onSpeechRateChange: (Float) -> Unit,
    voiceVolume: Float,
    onVoiceVolumeChange: (Float) -> Unit,
    historyRequest: Int,
    onShowHistory: Boolean,
    modifier: Modifier = Modifier
) {
    val compact = LocalConfiguration.current.smallestScreenWidthDp < 600
    val keyboard = LocalSoftwareKeyboardController.current
    val voiceInputInteraction = remember { MutableInteractionSource() }
    val voiceInputPressed by voiceInputInteraction.collectIsPressedAsState()
    val clipboard = LocalClipboardManager.current
    val bubbleVerticalScroll = rememberScrollState()

    // These depths live here, not in selections, so an effect that is switched off keeps its
    // slider value and gets it back when switched on again.
    val delayState = remember { mutableFloatStateOf(0.55f) }
    val reverbState = remember { mutableFloatStateOf(0.43f) }
    val chorusState = remember { mutableFloatStateOf(0.45f) }
    val voiceShiftState = remember { mutableFloatStateOf(0.50f) }
    var delay by delayState
    var reverb by reverbState
    var chorus by chorusState
    var voiceShift by voiceShiftState

    // This runs on first composition and again whenever resetKey changes. The values must match
    // the initial values above, or a reset would not restore the first-shown state.
    LaunchedEffect(resetKey) {
        delay = 0.55f
        reverb = 0.43f
        chorus = 0.45f
        voiceShift = 0.50f
    }

    val orange = Color(0xFFFFDB24)
    val green = Color(0xFF60E6AA)
    val paper = Color(0xFFF5F7F9)
    val text2 = Color(0xFFAFBBB5)
    val slate = Color(0xFF1C2823)

    val rowHeight = if (compact) 40.dp else 48.dp
    val verticalGap = 4.dp
    val windowVerticalPadding = 7.dp
    // In compact mode this fixes the text window height. For example, 40*4 + 4*2 + 7*2 = 182.dp.
    val compactVoiceAreaHeight = (rowHeight * 4) + verticalGap * 2 + windowVerticalPadding * 2

    // Effects without a depth slider get a fixed depth of 0.75 when toggled on.
    fun depth(fx: TeraVoiceFx): Float = when (fx) {
        TeraVoiceFx.DELAY -> delay
        TeraVoiceFx.REVERB -> reverb
        TeraVoiceFx.CHORUS -> chorus
        TeraVoiceFx.FREQUENCY_SHIFTER -> voiceShift
        else -> 0.75f
    }

    // The local depth is always stored, so the slider moves even while the effect is off. The
    // selection list is only rewritten, and onSelections only called, when this effect is already
    // selected.
    fun updateDepth(fx: TeraVoiceFx, value: Float) {
        when (fx) {
            TeraVoiceFx.DELAY -> delay = value
            TeraVoiceFx.REVERB -> reverb = value
            TeraVoiceFx.CHORUS -> chorus = value
            TeraVoiceFx.FREQUENCY_SHIFTER -> voiceShift = value
            else -> Unit
        }
        if (selections.none { it.effect == fx }) return
        onSelections(selections.map { if (it.effect == fx) it.copy(depth = value) else it })
    }

    // Removing drops every entry for the effect. Adding goes through validVoiceFx before reaching
    // onSelections and uses the effect's current depth, so the slider position is kept.
    fun toggle(fx: TeraVoiceFx) {
        onSelections(
            if (selections.any { it.effect == fx }) selections.filterNot { it.effect == fx }
            else validVoiceFx(selections + TeraVoiceFxSetting(fx, depth(fx)))
        )
    }

    @Composable
    fun voiceButtons() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            listOf(TeraVoiceFx.T_REX, TeraVoiceFx.ALIEN, TeraVoiceFx.GHOST).forEach { fx ->
                val selected = selections.any { it.effect == fx }
                TeraRailButton(fx.label, { toggle(fx) }, Modifier.weight(1f).testTag("tts-toggle-${fx.label.lowercase()}").semantics { contentDescription = "${fx.label} ${if (selected) "ON" else "OFF"}" }, selected, ink = if (selected) green else paper, textSize = 13.sp, weight = FontWeight.Black, minHeight = 49.dp, fillTint = teraSlimMonster)
            }
        }
    }

    @Composable
    fun enterControl(small: Boolean) {
        // While busy, the button becomes CANCEL and stays enabled even with blank text. Otherwise
        // it needs non-blank text to speak. The keyboard is hidden before either action.
        val stopped = busy
        TeraRailButton(if (stopped) "CANCEL" else "ENTER", { keyboard?.hide(); if (stopped) onCancel() else onSpeak() }, (if (small) Modifier.width(78.dp) else Modifier.fillMaxWidth()).testTag("tts-enter"), stopped, flash = stopped || text.isNotBlank(), ink = if (stopped) Color(0xFFFF9A97) else orange, textSize = if (small) 13.sp else 18.sp, weight = FontWeight.Black, minHeight = if (small) 48.dp else 56.dp, fillTint = teraSlimAnnouncer)
    }

    @Composable
    fun plainRow(label: String, value: Float, valueText: String, range: ClosedFloatingPointRange<Float> = 0f..1f, onChange: (Float) -> Unit) {
        Surface(color = slate, shape = RoundedCornerShape(3.dp)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                FittedControlText(label, Modifier.width(84.dp), paper, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                // The value is clamped to the range, so an out-of-range input still shows the
                // slider at an end. The test tag and description come from the label, so renaming
                // a label changes them.
                TeraSlimSlider(value.coerceIn(range.start, range.endInclusive), onChange, Modifier.weight(1f).height(48.dp).testTag("tts-${label.lowercase()}").semantics { contentDescription = "$label $valueText" }, valueRange = range, accent = orange, muted = Color(0xFF66786E))
                FittedControlText(valueText, Modifier.width(68.dp), orange, fontWeight = FontWeight.Bold, textAlign = TextAlign.End, fontSize = 15.sp)
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF101613))
            .then(if (compact) Modifier.safeDrawingPadding() else Modifier)
            .padding(horizontal = 9.dp, vertical = 6.dp)
            .testTag("tts-full-screen"),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(verticalGap), verticalAlignment = Alignment.CenterVertically) {
            FittedControlText(AppLanguage.text("ANNOUNCER"), Modifier.weight(1f), orange, fontWeight = FontWeight.Black, fontSize = 24.sp)
            // The enter control appears exactly once: in this header row on compact screens, and
            // below the status otherwise.
            if (compact) enterControl(true)
            TeraRailButton("BACK", { keyboard?.hide(); onBack() }, if (compact) Modifier.width(62.dp) else Modifier, ink = paper, textSize = if (compact) 12.sp else 16.sp, minHeight = 48.dp)
        }

        // Text window, readout bars and effect rows scroll together.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(bubbleVerticalScroll),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (compact) Modifier.height(compactVoiceAreaHeight) else Modifier.heightIn(min = 176.dp))
                    .testTag("tts-text-window"),
                shape = RoundedCornerShape(9.dp),
                color = Color(0xFF101613),
                border = BorderStroke(1.dp, orange),
            ) {
                TeraTtsEditorContent(
                    phone = compact,
                    editorVerticalPadding = windowVerticalPadding,
                    editorActionGap = verticalGap,
                    ink = paper,
                    accent = orange,
                    text = text,
                    onTextChange = onTextChange,
                    muted = text2,
                    editorActionHeight = rowHeight,
                    clipboard = clipboard,
                    keyboard = keyboard,
                    onVoiceInput = onVoiceInput,
                    micTouch = voiceInputInteraction,
                    micPressed = rememberUpdatedState(voiceInputPressed),
                )
            }

            Text("FX  ${selections.size}/3", color = orange, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 15.sp)
            // The label truncates rather than rounds, so 0.559 shows as 55%.
            plainRow("VOLUME", voiceVolume, "${(voiceVolume * 100).toInt()}%", onChange = onVoiceVolumeChange)
            // The slider gets the normalized rate, which must lie within the 0.5..1.5 range passed
            // below.
            val clampedSpeechRate = normalizeTeraSpeechRate(speechRate)
            plainRow("SPEED", clampedSpeechRate, "${teraSpeechRatePercent(speechRate)}%", 0.5f..1.5f, onSpeechRateChange)

            // One row per depth effect: ON/OFF toggle plus a depth slider.
            for (fx in listOf(TeraVoiceFx.DELAY, TeraVoiceFx.REVERB, TeraVoiceFx.CHORUS, TeraVoiceFx.FREQUENCY_SHIFTER)) {
                val selected = selections.any { it.effect == fx }
                val value = depth(fx)
                // The frequency shifter shows whole hertz from voiceShiftHz. Other effects show a
                // truncated percent, so 0.43 shows as 43%.
                val scaled = if (fx == TeraVoiceFx.FREQUENCY_SHIFTER) {
                    "${voiceShiftHz(value).toInt()} Hz"
                } else {
                    "${(value * 100).toInt()}%"
                }
                Surface(color = slate, shape = RoundedCornerShape(3.dp)) {
                    TeraTtsFullScreenRowContent(fx, selected, green, paper, selections, onSelections, value, scaled, text2, green, delayState, reverbState, chorusState, voiceShiftState).invoke()
                }
            }
            // The voice buttons also appear exactly once: at the end of the scrolling area on
            // large screens, or pinned below it on compact ones.
            if (!compact) voiceButtons()
        }

        if (compact) {
            voiceButtons()
            // Compact layouts only show the status while busy or on errors.
            if (busy || status.contains("FAILED", ignoreCase = true) ||
                status.contains("UNAVAILABLE", ignoreCase = true) ||
                status.contains("NOT READY", ignoreCase = true) ||
                status.contains("INITIALIZING", ignoreCase = true)
            ) {
                Text(status, color = text2, fontSize = 13.sp, maxLines = 1)
            }
        } else {
            // On larger screens the status is always shown, up to two lines.
            Text(status, color = text2, fontSize = 12.sp, maxLines = 2)
            enterControl(false)
        }
    }

}
