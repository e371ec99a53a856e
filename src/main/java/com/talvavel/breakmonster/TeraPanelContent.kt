/*
 * Builds the FX panel body: an announcer button, then the effect, loop, scratch and pitch controls
 * wired to the playback service. The panel's state sits in mutable state holders passed in from
 * outside. The panel reads them to draw, and its callbacks write them back and call
 * BreakPlaybackService. Song effects always go through routeSongFx, so every callback stores the
 * new amount or division first and then routes again. A selected effect of -1 means none is
 * active, and each outcome is reported through the status string.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Routes song effect [index] (-1 releases every effect) with the current amount and roll division to the deck.
 * False while nothing plays, for the BPM delay before a real tempo, or before the deck gives PCM.
 */
internal fun routeSongFx(amount: androidx.compose.runtime.MutableFloatState, division: androidx.compose.runtime.MutableIntState, index: Int): Boolean {
    // Releasing does not depend on playback, so switching effects off always reports success.
    if (index == -1) {
        BreakPlaybackService.releaseLiveFx()
        BreakPlaybackService.releaseSpecialFx()
        return true
    }
    if (!BreakPlaybackService.snapshot.playing) return false
    // Only effect 6 needs a tempo: a BPM of 0 before analysis or 250 fails here, while 120 passes.
    if (index == 6 && BreakPlaybackService.currentRollBpm() !in 40..220) return false
    // A false result makes the caller show a waiting message and keep its previous selection.
    return BreakPlaybackService.setSongFx(index, amount.floatValue, division.intValue)
}

/**
 * Contenu du panneau FX : bouton annonceur puis commandes FX.
 */
internal class TeraPanelContent(
    private val ttsOpenDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val snapshotDelegate: androidx.compose.runtime.MutableState<BreakPlaybackService.Snapshot>,
    private val selectedFxDelegate: androidx.compose.runtime.MutableIntState,
    private val selectedLoopDelegate: androidx.compose.runtime.MutableState<Double?>,
    private val fxAmountDelegate: androidx.compose.runtime.MutableFloatState,
    private val fxDivisionDelegate: androidx.compose.runtime.MutableIntState,
    private val pitchSemitonesDelegate: androidx.compose.runtime.MutableIntState,
    private val fxStatusDelegate: androidx.compose.runtime.MutableState<String>,
) {
    /**
     * This is an extension on ColumnScope, so it can only be called inside a Column, and the two
     * blocks below stack vertically.
     */
    @Composable
    fun ColumnScope.invoke() {
        androidx.compose.foundation.layout.Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The button only sets the announcer flag to true, and nothing in this panel sets it
            // back.
            TeraRailButton(
                "ANNOUNCER",
                { ttsOpenDelegate.value = true },
                Modifier.widthIn(min = 152.dp).heightIn(min = 54.dp).testTag("fx-open-tts"),
                fillTint = teraSlimAnnouncer,
                on = true,
                ink = Color(0xFFFFDB24),
                textSize = 16.sp,
                weight = FontWeight.Black,
            )
        }

        // These values are read during composition, so a change to any holder redraws the
        // controls. The callbacks below read the holders directly instead, because these locals
        // would be stale inside the lambdas.
        val snapshot = snapshotDelegate.value
        val selectedFx = selectedFxDelegate.intValue
        val selectedLoop = selectedLoopDelegate.value
        val fxAmount = fxAmountDelegate.floatValue
        val fxDivision = fxDivisionDelegate.intValue
        val pitchSemitones = pitchSemitonesDelegate.intValue

        TeraBmFxControls(
            state = snapshot,
            effect = selectedFx,
            loopBeats = selectedLoop,
            value = fxAmount,
            rollDivisor = fxDivision,
            onEffect = { index ->
                val currentBpm = BreakPlaybackService.currentRollBpm()
                when {
                    // Tapping the effect that is already active switches it off; the -1 route
                    // releases every live and special effect.
                    selectedFxDelegate.intValue == index -> {
                        selectedFxDelegate.intValue = -1
                        routeSongFx(fxAmountDelegate, fxDivisionDelegate, -1)
                        fxStatusDelegate.value = "FX OFF"
                    }
                    // Routing is tried before the selection changes, so if the deck refuses, the
                    // previous effect stays selected.
                    routeSongFx(fxAmountDelegate, fxDivisionDelegate, index) -> {
                        selectedFxDelegate.intValue = index
                        // An index past the end of teraBmFxNames is labelled with the generic name
                        // "EFFECT".
                        fxStatusDelegate.value = "${if (index < teraBmFxNames.size) teraBmFxNames[index] else "EFFECT"} \u00b7 LIVE PCM"
                    }
                    else -> fxStatusDelegate.value = when {
                        // The reasons follow the checks in routeSongFx in the same order, and any
                        // other failure is put down to missing PCM.
                        !snapshotDelegate.value.playing -> "PLAY A TRACK FIRST"
                        // The BPM used here was read before routing, so the message matches the
                        // value that routing checked.
                        index == 6 && currentBpm !in 40..220 -> "WAIT \u00b7 REAL BPM ANALYSIS"
                        else -> "WAIT \u00b7 PCM AUDIO"
                    }
                }
            },
            onStrength = { value ->
                fxAmountDelegate.floatValue = value
                if (selectedFxDelegate.intValue != -1) {
                    // The amount is stored first so that routeSongFx sends the new value; if no
                    // effect is selected, only the stored amount changes.
                    routeSongFx(fxAmountDelegate, fxDivisionDelegate, selectedFxDelegate.intValue)
                }
            },
            onSubdivision = { division ->
                fxDivisionDelegate.intValue = division
                if (selectedFxDelegate.intValue != -1) {
                    // The same rule applies to the roll division, which is stored before the
                    // active effect is routed again.
                    routeSongFx(fxAmountDelegate, fxDivisionDelegate, selectedFxDelegate.intValue)
                }
            },
            onLoop = {
                if (selectedLoopDelegate.value == 2.0) {
                    // A 2-bar loop that is already armed acts as a toggle: the roll is released
                    // and the loop selection is cleared.
                    BreakPlaybackService.releaseRollEffect()
                    selectedLoopDelegate.value = null
                    fxStatusDelegate.value = "LOOP \u00b7 EXIT AFTER 2 BARS"
                } else if (snapshotDelegate.value.crossfading) {
                    // A loop cannot be armed during a crossfade, and the current selection is left
                    // unchanged.
                    fxStatusDelegate.value = "WAIT \u00b7 MIX"
                } else if (snapshotDelegate.value.trackUri?.let(::isRadioHttpUrl) == true) {
                    // Stream URLs recognised by isRadioHttpUrl cannot loop, so a null URI is
                    // allowed to continue to the preset check.
                    fxStatusDelegate.value = "LOOP NOT AVAILABLE ON RADIO"
                } else if (BreakPlaybackService.setRollPreset(-1, 2.0)) {
                    // The loop is marked armed only when the service accepts the preset; otherwise
                    // the status asks the user to wait for BPM or PCM.
                    selectedLoopDelegate.value = 2.0
                    fxStatusDelegate.value = "2 BAR LOOP \u00b7 ARMED"
                } else fxStatusDelegate.value = "WAIT \u00b7 BPM / PCM"
            },
            onAllOff = {
                BreakPlaybackService.setScratchVelocity(null)
                BreakPlaybackService.releaseLiveFx()
                BreakPlaybackService.releaseSpecialFx()
                BreakPlaybackService.releaseRollEffect()
                BreakPlaybackService.setPitchShift(0)
                pitchSemitonesDelegate.intValue = 0
                selectedFxDelegate.intValue = -1
                selectedLoopDelegate.value = null
                fxStatusDelegate.value = "CLEAR"
            },
            onScratchStart = { BreakPlaybackService.setScratchVelocity(0f) },
            onScratchMove = { velocity -> BreakPlaybackService.setScratchVelocity(velocity) },
            onScratchEnd = { BreakPlaybackService.setScratchVelocity(null) },
            semitoneOffset = pitchSemitones,
            onPitch = { value ->
                pitchSemitonesDelegate.intValue = value.coerceIn(-12, 12)
                BreakPlaybackService.setPitchShift(pitchSemitonesDelegate.intValue)
            },
        )
    }
}
