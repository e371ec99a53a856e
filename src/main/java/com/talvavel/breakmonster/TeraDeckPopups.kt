/*
 * Three deck popups: the FX panel, the MIX panel and the full-screen announcer. The FX and MIX
 * panels read playback through rememberPlaybackSnapshot, which polls BreakPlaybackService.snapshot
 * instead of receiving updates. The MIX panel sends fader and seconds changes to
 * BreakPlaybackService.setMixer. It also uses two caller-owned flags so that snapping the fader
 * back to A waits until a drag ends. The announcer routes TeraAnnouncementEngine and
 * TeraDeviceMicDictation callbacks into its local state, stops both on the ON_STOP lifecycle
 * event, and asks for the microphone permission through an activity result launcher.
 */
package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay

/** The service's snapshot, sampled four times a second while the caller is shown. */
@Composable
private fun rememberPlaybackSnapshot(): MutableState<BreakPlaybackService.Snapshot> {
    // Starts from the current snapshot, so the first frame shows live values before the loop's
    // first tick.
    val snapshot = remember { mutableStateOf(BreakPlaybackService.snapshot) }
    // Keyed on Unit, the effect starts once per entry into composition. Compose cancels it when
    // the caller leaves, and that cancellation is the only thing that ends this endless loop.
    LaunchedEffect(Unit) {
        while (true) {
            snapshot.value = BreakPlaybackService.snapshot
            // delay suspends instead of blocking, and the cancellation arrives at this suspension
            // point.
            delay(250)
        }
    }
    // The MutableState itself is returned, so TeraFxPanel can pass it on to TeraPanelContent while
    // TeraMixPanel reads it through delegation.
    return snapshot
}

/**
 * The FX popup: the announcer button and the FX deck ([TeraPanelContent]). Should it leave composition while
 * FX is still the popup, [FxModeRestoreDisposable] releases the effects and restores the mixer.
 */
@Composable
internal fun TeraFxPanel(
    popup: MutableState<String?>,
    ttsOpen: MutableState<Boolean>,
    selectedFx: MutableIntState,
    selectedLoop: MutableState<Double?>,
    pitchSemitones: MutableIntState,
    fxStatus: MutableState<String>,
    autoMixBeforeFx: MutableState<Boolean?>,
    crossfadeSeconds: MutableIntState,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val snapshot = rememberPlaybackSnapshot()
    // fxAmount and fxDivision are local to this composition, so they go back to 0.5 and 1 each
    // time the popup opens again.
    val fxAmount = remember { mutableFloatStateOf(0.5f) }
    val fxDivision = remember { mutableIntStateOf(1) }
    // Built once with no keys. It holds the state objects rather than their values, so later value
    // changes still reach it, but different state objects passed in later would not.
    val content = remember { TeraPanelContent(ttsOpen, snapshot, selectedFx, selectedLoop, fxAmount, fxDivision, pitchSemitones, fxStatus) }
    DisposableEffect(Unit) {
        // The returned object is this effect's dispose result. It gets the MIX_PREFS preferences
        // together with the popup, automix and crossfade states, and it acts when the panel leaves
        // composition.
        FxModeRestoreDisposable(context.getSharedPreferences(MIX_PREFS, Context.MODE_PRIVATE), popup, autoMixBeforeFx, crossfadeSeconds)
    }
    // For example, an empty fxStatus gives the title "FX", and any other status text replaces it.
    TeraPopup(title = fxStatus.value.ifEmpty { "FX" }, onDismiss = onDismiss) {
        // with(content) brings content's invoke into scope, so the deck draws inside this Column.
        Column { with(content) { invoke() } }
    }
}

/**
 * The MIX popup: the A/B crossfader and the automix seconds, handed to the service. When deck B takes over
 * the fader returns to A, after the finger lifts if it is still down.
 */
@Composable
internal fun TeraMixPanel(
    crossfader: MutableFloatState,
    autoMix: MutableState<Boolean>,
    crossfadeSeconds: MutableIntState,
    manualFaderDragging: MutableState<Boolean>,
    manualFaderAwaitingRelease: MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    // Reading through the delegate recomposes the panel on every 250 ms sample.
    val snapshot by rememberPlaybackSnapshot()
    // Runs on the first composition and again each time the playing track changes.
    LaunchedEffect(snapshot.trackUri) {
        // Example: the local fader is at 0.4, there is no crossfade in progress and the service
        // fader is already at -1. This means deck B has taken over, so the local fader has to
        // return to A (-1).
        if (crossfader.floatValue > -1f && !snapshot.crossfading && BreakPlaybackService.crossfader <= -1f) {
            // If a finger is still on the fader, the reset is deferred to onManualEnd instead of
            // moving the fader under the finger.
            if (manualFaderDragging.value) manualFaderAwaitingRelease.value = true else crossfader.floatValue = -1f
        }
    }
    TeraPopup(title = "MIX", onDismiss = onDismiss) {
        TeraBmMixerControls(
            state = snapshot,
            crossfader = crossfader.floatValue,
            seconds = crossfadeSeconds.intValue,
            onCrossfader = { value ->
                if (!manualFaderAwaitingRelease.value) {
                    // Only onManualEnd sets this back to false.
                    manualFaderDragging.value = true
                    crossfader.floatValue = value
                    // Every accepted move also sends the current automix flag and seconds along
                    // with the new fader value. While a reset is awaiting release, fader moves are
                    // dropped completely.
                    BreakPlaybackService.setMixer(value, autoMix.value, crossfadeSeconds.intValue)
                }
            },
            onManualEnd = {
                manualFaderDragging.value = false
                if (manualFaderAwaitingRelease.value) {
                    // On lift, clearing the flag lets the next drag through again.
                    manualFaderAwaitingRelease.value = false
                    // Snaps the local fader back to A, completing the deferred reset.
                    crossfader.floatValue = -1f
                }
            },
            onSeconds = { seconds ->
                crossfadeSeconds.intValue = seconds.coerceIn(1, 12)
                BreakPlaybackService.setMixer(crossfader.floatValue, autoMix.value, crossfadeSeconds.intValue)
            },
        )
    }
}

/**
 * The announcer, full screen: text typed, pasted or dictated is spoken by [TeraAnnouncementEngine] over the
 * ducked music with the chosen voice effects. Stopping the screen cancels speech and dictation; leaving it
 * closes both.
 */
@Composable
internal fun TeraAnnouncerScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var text by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("INITIALIZING VOICE") }
    var busy by remember { mutableStateOf(false) }
    var selections by remember { mutableStateOf(emptyList<TeraVoiceFxSetting>()) }
    // Bumped whenever the engine asks for a voice FX reset, so TeraTtsFullScreen can react even
    // when the selections were already empty.
    var resetKey by remember { mutableIntStateOf(0) }
    var speechRate by remember { mutableFloatStateOf(1f) }
    var volume by remember { mutableFloatStateOf(1f) }
    // Both objects are remembered without keys, so a single engine and a single dictation serve
    // the whole time the screen is shown.
    val engine = remember { TeraAnnouncementEngine(context) }
    val dictation = remember { TeraDeviceMicDictation(context) }
    // Keyed on engine, which never changes, so the callbacks are assigned once.
    DisposableEffect(engine) {
        engine.onState = { message, working ->
            status = message
            busy = working
        }
        engine.onResetVoiceFx = {
            selections = emptyList()
            resetKey++
        }
        // Called after both callbacks are assigned, so anything it reports reaches status and
        // busy.
        engine.refreshState()
        // ON_STOP only cancels speech. The observer stays registered while the screen remains in
        // composition.
        val stopObserver = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) engine.cancel() }
        lifecycleOwner.lifecycle.addObserver(stopObserver)
        // This effect's dispose result gets the owner, the observer and the engine for the moment
        // the screen leaves.
        AnnouncementStopDisposable(lifecycleOwner, stopObserver, engine)
    }
    DisposableEffect(dictation) {
        // Example: "hello" plus "world" gives "hello world". When text is empty, trim removes the
        // leading space. take(400) keeps the first 400 characters, so words beyond that are
        // dropped.
        dictation.onText = { words -> text = "$text $words".trim().take(400) }
        // Previews and status messages share the same status line.
        dictation.onPreview = { status = it }
        dictation.onStatus = { status = it }
        val voiceStopObserver = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) dictation.stop() }
        lifecycleOwner.lifecycle.addObserver(voiceStopObserver)
        VoiceStopDisposable(lifecycleOwner, voiceStopObserver, dictation)
    }
    val showMicHelp = remember { mutableStateOf(false) }
    val beginAfterPermission = remember { mutableStateOf(false) }
    // While showMicHelp is true, this error replaces the engine's status line.
    val micError = remember { mutableStateOf("") }
    // Dictation starts only when the permission is granted and the request was flagged to begin.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && beginAfterPermission.value) dictation.start()
        // A later grant hides the error again.
        showMicHelp.value = !granted
        if (!granted) micError.value = "MICROPHONE UNAVAILABLE: PERMISSION DENIED"
        // Reset in every case, so a later grant does not start dictation unasked.
        beginAfterPermission.value = false
    }
    TeraTtsFullScreen(
        text = text,
        onTextChange = { text = it },
        status = if (showMicHelp.value) micError.value else status,
        busy = busy,
        selections = selections,
        onSelections = {
            selections = it
            engine.updateLiveControls(it, volume, BreakPlaybackService.currentRollBpm())
        },
        onSpeak = { engine.announce(text, selections, speechRate, volume, BreakPlaybackService.currentRollBpm()) },
        onBack = onBack,
        onCancel = { engine.cancel() },
        onVoiceInput = remember(dictation) { AnnouncerMicAction(dictation, context, micPermission, showMicHelp, beginAfterPermission, micError) },
        resetKey = resetKey,
        speechRate = speechRate,
        onSpeechRateChange = {
            speechRate = it
            engine.updateLiveSpeed(it)
        },
        voiceVolume = volume,
        onVoiceVolumeChange = {
            volume = it
            engine.updateLiveControls(selections, it, BreakPlaybackService.currentRollBpm())
        },
        historyRequest = 0,
        onShowHistory = false,
    )
}

/** Where leaving FX stores the automix state ([FxModeRestoreDisposable]). */
private const val MIX_PREFS = "tera_mix"
