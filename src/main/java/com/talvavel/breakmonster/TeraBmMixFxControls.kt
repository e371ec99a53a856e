/*
 * Two Compose control panels, both driven by a BreakPlaybackService.Snapshot and caller callbacks.
 * The mixer panel has a manual A-to-B crossfader and an automix length stepper. The FX panel has
 * effect buttons, a strength slider, roll subdivisions, LOOP and CLEAR, with vertical pitch and
 * scratch strips on either side. Apart from the polled BPM and scratch gesture bookkeeping, no
 * selection is stored here: every press goes out through a callback and is redrawn from the values
 * passed back in. Effect ids are positional: 0 to 11 follow teraBmFxNames, 12 is REVERB and 13
 * upward follow monsterDescriptions.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceIn
import kotlinx.coroutines.delay

/**
 * List position is the effect id sent to onEffect, and the strength label below depends on it:
 * 0..3 are filters, 4 is the band kill, 5 is tilt and 11 is the shifter. The twelve names are laid
 * out as four rows of three.
 */
val teraBmFxNames = listOf(
    "LPF", "HPF", "BAND PASS",
    "NOTCH", "3-BAND KILL", "TILT EQ",
    "BPM DELAY", "CHORUS", "BPM PAN",
    "PUMP", "BEAT GATE", "FREQUENCY SHIFTER",
)

private val controlGreen = Color(0xFF66DB93)
private val controlText = Color(0xFFF5F7F9)
private val controlMuted = Color(0xFFB4C1C8)
private val controlBackground = Color(0xFF202B27)
private val tempoShade = Color(0xFF294945)
private val filterShade = Color(0xFF353D39)
private val monsterShade = Color(0xFF373143)

/**
 * Entry i is sent as effect id 13 + i, so these six names cover ids 13 to 18.
 */
private val monsterDescriptions = listOf("T-REX", "ALIEN", "GHOST", "STUTTER", "VOCODER", "MEGAPHONE")

/**
 * Lays out the manual crossfader between A and B labels, a WAIT notice while deck B is pending,
 * and a minus/plus stepper for the automix length in seconds; all values come from parameters and
 * changes go straight to the callbacks.
 */
@Composable
fun TeraBmMixerControls(
    state: BreakPlaybackService.Snapshot,
    crossfader: Float,
    seconds: Int,
    onCrossfader: (Float) -> Unit,
    onManualEnd: () -> Unit,
    onSeconds: (Int) -> Unit,
) {
    // Devices whose smallest width is under 600 dp get smaller text and narrower stepper buttons.
    val small = LocalConfiguration.current.smallestScreenWidthDp < 600
    // Because && binds tighter than ||, the bracket reads as deck A buffered to at least 2
    // percent, or deck A playing and not buffering. Session, both decks and the standby mix must
    // all be ready as well.
    val ready = state.sessionActive && state.deckAReady && state.deckBReady &&
        (state.bufferedPercentA >= 2 || state.playing && !state.bufferingA) && state.standbyMixReady
    // True while a standby track is queued or deck B is preparing or recovering; WAIT shows only
    // when this holds and the fader is not yet ready.
    val waiting = state.standbyTrackUri != null || state.deckBPreparing || state.deckBRecovering
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(AppLanguage.text("A"), color = controlGreen, fontSize = if (small) 16.sp else 20.sp, fontWeight = FontWeight.Bold)
            // The fader is drawn with the incoming value clamped to -1..1, so an out-of-range
            // value still places the thumb; onManualEnd is passed as the drag-finished handler.
            TeraSlimSlider(
                value = crossfader.coerceIn(-1f, 1f),
                onValueChange = onCrossfader,
                modifier = Modifier.weight(1f).padding(horizontal = 10.dp).semantics { contentDescription = "A to B manual crossfader" },
                enabled = ready,
                valueRange = -1f..1f,
                onValueChangeFinished = onManualEnd,
                accent = controlGreen,
                muted = Color(0xFF607A72),
            )
            Text(AppLanguage.text("B"), color = controlGreen, fontSize = if (small) 16.sp else 20.sp, fontWeight = FontWeight.Bold)
        }
        if (state.sessionActive && waiting && !ready) {
            Text(AppLanguage.text("WAIT"), color = controlGreen, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Sends seconds - 1 without clamping, so the caller must keep the range. flash is set
            // only while seconds is above 1, the low end of the range shown below.
            TeraRailButton(label = "−", onClick = { onSeconds(seconds - 1) }, modifier = Modifier.widthIn(min = if (small) 56.dp else 72.dp), flash = seconds > 1, ink = controlGreen, textSize = if (small) 20.sp else 25.sp, weight = FontWeight.Bold, minHeight = 48.dp)
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The readout is clamped to 1..12, so a caller passing 15 sees "12 s".
                Text("${seconds.coerceIn(1, 12)} s", color = controlGreen, fontSize = if (small) 18.sp else 22.sp, fontWeight = FontWeight.Bold)
                Text(AppLanguage.text("automix"), color = controlGreen.copy(alpha = 0.75f), fontSize = 9.sp, lineHeight = 11.sp)
            }
            // Sends seconds + 1 unclamped; flash is set only while seconds is below 12.
            TeraRailButton(label = "+", onClick = { onSeconds(seconds + 1) }, modifier = Modifier.widthIn(min = if (small) 56.dp else 72.dp), flash = seconds < 12, ink = controlGreen, textSize = if (small) 20.sp else 25.sp, weight = FontWeight.Bold, minHeight = 48.dp)
        }
    }
}

/**
 * Builds the FX panel: pitch strip on the left, then BPM and LOOP, the effect grid, monster row
 * and REVERB, a strength slider with an effect-specific label, roll subdivision buttons and CLEAR,
 * with the scratch strip on the right.
 */
@Composable
fun TeraBmFxControls(
    state: BreakPlaybackService.Snapshot,
    effect: Int,
    loopBeats: Double?,
    value: Float,
    rollDivisor: Int,
    onEffect: (Int) -> Unit,
    onStrength: (Float) -> Unit,
    onSubdivision: (Int) -> Unit,
    onLoop: () -> Unit,
    onAllOff: () -> Unit,
    onScratchStart: () -> Boolean,
    onScratchMove: (Float) -> Unit,
    onScratchEnd: () -> Unit,
    semitoneOffset: Int,
    onPitch: (Int) -> Unit,
) {
    val trackUri = state.trackUri
    val radioStream = trackUri != null && isRadioHttpUrl(trackUri)
    // Only feeds the LOOP button's flash; a radio stream, a crossfade in progress or an inactive
    // session turns it off.
    val canUseMix = state.sessionActive && !state.crossfading && !radioStream
    var bpm by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so one polling loop reads the static roll BPM every 250 ms for as long as the
    // panel is composed and is cancelled when it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            bpm = BreakPlaybackService.currentRollBpm()
            delay(250)
        }
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        TeraVerticalPitch(semitoneOffset, onPitch)
        Spacer(Modifier.width(4.dp))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Anything outside 40..220, including the initial 0 before the first poll, shows
                // the WAIT text.
                val bpmReady = bpm in 40..220
                Text(
                    text = if (bpmReady) "$bpm BPM" else "BPM \u00b7 WAIT",
                    color = controlGreen,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // LOOP is shown as on only when loopBeats is exactly 2.0; null or any other length
                // shows it off.
                TeraRailButton(
                    label = "LOOP",
                    onClick = onLoop,
                    on = loopBeats == 2.0,
                    flash = canUseMix,
                    ink = if (loopBeats == 2.0) controlGreen else controlText,
                    minHeight = 48.dp,
                    fillTint = teraSlimTempo,
                )
            }
            // The id comes from grid position: row 3, column 2 gives 3 * 3 + 2 = 11, FREQUENCY
            // SHIFTER. Rows 0 and 1 use the filter tint, row 2 the tempo tint and row 3 the
            // monster tint.
            teraBmFxNames.chunked(3).forEachIndexed { row, group ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    group.forEachIndexed { column, name ->
                        val index = row * 3 + column
                        TeraRailButton(
                            label = name,
                            onClick = { onEffect(index) },
                            modifier = Modifier.weight(1f).semantics { contentDescription = name },
                            on = effect == index,
                            ink = if (effect == index) controlGreen else controlText,
                            textSize = 12.sp,
                            minHeight = 52.dp,
                            fillTint = when (row) {
                                0, 1 -> teraSlimFilter
                                2 -> teraSlimTempo
                                else -> teraSlimMonster
                            },
                        )
                        // A 1 dp gap goes between buttons but not after the last one in a row.
                        if (column != group.lastIndex) Spacer(Modifier.width(1.dp))
                    }
                }
            }
            // Monster effects use effect ids from 13 upward; 12 is REVERB.
            monsterDescriptions.indices.toList().chunked(3).forEach { group ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // chunked(3) splits indices 0..5 into two rows; for example index 4, VOCODER,
                    // is sent as id 17.
                    group.forEach { index ->
                        val monsterIndex = 13 + index
                        TeraRailButton(
                            label = monsterDescriptions[index],
                            onClick = { onEffect(monsterIndex) },
                            modifier = Modifier.weight(1f).semantics { contentDescription = monsterDescriptions[index] },
                            on = effect == monsterIndex,
                            ink = if (effect == monsterIndex) controlGreen else controlText,
                            textSize = 11.sp,
                            minHeight = 52.dp,
                            maxLines = 1,
                            fillTint = teraSlimMonster,
                        )
                    }
                }
            }
            // REVERB has the fixed id 12 and sits on its own full-width row.
            TeraRailButton(
                label = "REVERB",
                onClick = { onEffect(12) },
                modifier = Modifier.fillMaxWidth(),
                on = effect == 12,
                ink = if (effect == 12) controlGreen else controlText,
                textSize = 13.sp,
                weight = FontWeight.Bold,
                minHeight = 48.dp,
                fillTint = teraSlimFilter,
            )
            // Branches are tried in order and the first match wins. For the band kill, 0.1 gives
            // BASS KILL, 0.5 MID KILL and 0.8 HIGH KILL. For tilt, 0.475..0.525 inclusive is the
            // NEUTRAL dead zone.
            val label = when {
                effect in 0..3 -> "FREQUENCY"
                effect == 4 && value < 0.25f -> "BASS KILL"
                effect == 4 && value < 0.75f -> "MID KILL"
                effect == 4 -> "HIGH KILL"
                effect == 5 && value < 0.475f -> "WARM / BASS"
                effect == 5 && value > 0.525f -> "BRIGHT / TREBLE"
                effect == 5 -> "NEUTRAL"
                // The slider's 0..1 spans -800 to +800 Hz: 0.75 gives (0.25 * 1600).toInt() = 400,
                // shown as "SHIFT 400 Hz".
                effect == 11 -> "SHIFT " + (((value - 0.5f) * 1600f).toInt()).toString() + " Hz"
                else -> "EFFECT DEPTH"
            }
            Text(label, color = controlMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // The strength is passed unclamped with the slider's default range, and the current
            // label is reused as its accessibility description.
            TeraSlimSlider(
                value = value,
                onValueChange = onStrength,
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = label },
                accent = controlGreen,
                muted = Color(0xFF607A72),
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // rollDivisor is compared with the position 0..2 in this list, and onSubdivision
                // receives that position, not a numeric divisor.
                val rollLabels = listOf("½", "¼", "⅛")
                rollLabels.forEachIndexed { index, label ->
                    TeraRailButton(
                        label = label,
                        onClick = { onSubdivision(index) },
                        modifier = Modifier.weight(1f),
                        on = rollDivisor == index,
                        ink = if (rollDivisor == index) controlGreen else controlText,
                        textSize = 19.sp,
                        weight = FontWeight.Bold,
                        minHeight = 48.dp,
                        fillTint = teraSlimTempo,
                    )
                    if (index != rollLabels.lastIndex) Spacer(Modifier.width(1.dp))
                }
            }
            // CLEAR has no on state; it only calls onAllOff.
            TeraRailButton(
                label = "CLEAR",
                onClick = onAllOff,
                modifier = Modifier.fillMaxWidth(),
                ink = controlGreen,
                textSize = 16.sp,
                weight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(4.dp))
        // Scratching is enabled only while the session is active, audio is playing and no
        // crossfade runs; a change in this flag restarts the strip's gesture detector.
        TeraVerticalScratch(
            state.sessionActive && state.playing && !state.crossfading,
            onScratchStart,
            onScratchMove,
            onScratchEnd,
        )
    }
}

/**
 * Spring-loaded pitch strip: dragging reports a whole semitone offset from the touch height and
 * release reports 0, while the canvas draws a knob at the offset passed in.
 */
@Composable
private fun TeraVerticalPitch(semitones: Int, onSemitones: (Int) -> Unit) {
    // The pointerInput block is keyed on Unit and never restarts, so it reads the callback through
    // this holder to always call the latest one.
    val current = rememberUpdatedState(onSemitones)
    // Maps the touch height to semitones: +12 at the top, -12 at the bottom.
    fun valueFor(y: Float, scope: PointerInputScope, top: Float, bottom: Float): Int {
        // The top margin and twice the bottom margin are subtracted, with a floor of 1 px so the
        // ratio never divides by zero. Example: height 700 px, top 135, bottom 54 leaves 457 px; y
        // = 303.25 gives ratio 0.25 and (0.5 - 0.25) * 24 = +6.
        val availableHeight = (scope.size.height - top - bottom * 2f).coerceAtLeast(1f)
        val ratio = ((y - top - bottom) / availableHeight).coerceIn(0f, 1f)
        // toInt truncates toward zero, so ratios from about 0.458 to 0.542 all give 0, a slightly
        // wider center zone than any other step.
        return ((0.5f - ratio) * 24f).toInt().coerceIn(-12, 12)
    }
    Column(
        Modifier.width(49.dp)
            .height(279.dp)
            .teraRails(ink = teraRailInk, vertical = true)
            .pointerInput(Unit) {
                val knobTop = 45.dp.toPx()
                val knobBottom = 18.dp.toPx()
                // Start and each move report the semitone under the finger; end and cancel both
                // report 0, which snaps the pitch back to center.
                detectVerticalDragGestures(
                    onDragStart = { current.value(valueFor(it.y, this, knobTop, knobBottom)) },
                    onDragEnd = { current.value(0) },
                    onDragCancel = { current.value(0) },
                    onVerticalDrag = { change, _ ->
                        val offset = change.position.y
                        current.value(valueFor(offset, this, knobTop, knobBottom))
                        change.consume()
                    },
                )
            }
            .semantics { contentDescription = "PITCH: hold and drag; release returns to center" },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            AppLanguage.text("PITCH"),
            color = controlText,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 15.dp, bottom = 8.dp),
        )
        Canvas(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 4.dp, vertical = 13.dp),
        ) {
            val center = size.width / 2f
            // The knob position is the inverse of that mapping: +12 at the top, -12 at the bottom
            // and 0 in the middle. For example, 6 semitones on a 400 px canvas gives (0.5 - 0.25)
            // * 400 = 100 px.
            val y = ((0.5f - semitones.coerceIn(-12, 12) / 24f) * size.height).coerceIn(0f, size.height)
            drawLine(
                controlMuted.copy(alpha = 0.80f),
                Offset(center, 0f),
                Offset(center, size.height),
                strokeWidth = 2.dp.toPx(),
            )
            // A horizontal green line marks the zero-semitone center.
            drawLine(
                controlGreen.copy(alpha = 0.80f),
                Offset(5.dp.toPx(), size.height / 2f),
                Offset(size.width - 5.dp.toPx(), size.height / 2f),
                strokeWidth = 2.dp.toPx(),
            )
            // The knob is a green disk, a background-colored hole and a thin outline ring, drawn
            // in that order so each layer covers the last.
            drawCircle(controlGreen, radius = 8.dp.toPx(), center = Offset(center, y))
            drawCircle(controlBackground, radius = 4.dp.toPx(), center = Offset(center, y))
            drawCircle(
                controlText,
                radius = 8.dp.toPx(),
                center = Offset(center, y),
                style = Stroke(width = 1.dp.toPx()),
            )
        }
    }
}

/**
 * Vertical scratch strip that starts a scratch through onStart, streams clamped drag speeds to
 * onDelta only if onStart returned true, and calls onEnd when the drag ends, is cancelled or the
 * strip is disposed.
 */
@Composable
private fun TeraVerticalScratch(enabled: Boolean, onStart: () -> Boolean, onDelta: (Float) -> Unit, onEnd: () -> Unit) {
    // Records whether onStart accepted the current gesture; moves and the end call are forwarded
    // only while this is true.
    var active by remember { mutableStateOf(false) }
    var lastEventMs by remember { mutableLongStateOf(0L) }
    val currentStart by rememberUpdatedState(onStart)
    val currentDelta by rememberUpdatedState(onDelta)
    val currentEnd by rememberUpdatedState(onEnd)
    // Disposal runs when enabled changes or the strip leaves composition, and it calls onEnd
    // whether or not a scratch is active, so onEnd may arrive without a successful onStart.
    DisposableEffect(enabled) {
        onDispose { currentEnd() }
    }
    Column(
        Modifier.width(49.dp)
            .height(279.dp)
            .teraRails(ink = teraRailInk, vertical = true)
            .pointerInput(enabled) {
                // When disabled, no detector is installed, so drags are ignored until enabled
                // flips and the block restarts.
                if (!enabled) return@pointerInput
                detectVerticalDragGestures(
                    onDragStart = { active = currentStart(); lastEventMs = 0L },
                    onDragEnd = { if (active) currentEnd(); active = false },
                    onDragCancel = { if (active) currentEnd(); active = false },
                ) { change, dragAmount ->
                    change.consume()
                    if (active) {
                        val now = change.uptimeMillis
                        // The interval between moves is clamped to 8..60 ms. Example: 20 px up
                        // over 16 ms gives 20 / 16 * 3 = 3.75, clamped to 3; 4 px down after 40 ms
                        // gives -0.3.
                        val deltaMs = if (lastEventMs == 0L) 16L else (now - lastEventMs).coerceIn(8L, 60L)
                        lastEventMs = now
                        // Drag speed per millisecond, inverted so an upward drag is positive, clamped to ±3.
                        currentDelta((-dragAmount / deltaMs * 3f).coerceIn(-3f, 3f))
                    }
                }
            }
            .semantics { contentDescription = "Scratch. Drag up or down on playing audio" },
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(AppLanguage.text("↑"), color = controlGreen, fontSize = 23.sp, fontWeight = FontWeight.Bold)
        "SCRATCH".forEach {
            Text(
                it.toString(),
                color = if (enabled) controlText else controlMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
        Text(AppLanguage.text("↓"), color = controlGreen, fontSize = 23.sp, fontWeight = FontWeight.Bold)
    }
}
