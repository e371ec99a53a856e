package com.talvavel.breakmonster

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Disposal hook that undoes FX mode if the popup last shown was FX.
 */
internal class FxModeRestoreDisposable(
    private val mixPrefs: SharedPreferences,
    private val lastPopup: State<String?>,
    private val autoMixBeforeFx: MutableState<Boolean?>,
    private val crossfadeSeconds: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        // Leaving FX mode: release the live effects, restore the mixer with the
        // auto state saved before the mode, and persist that state.
        val autoMix = autoMixBeforeFx.value ?: return
        if (lastPopup.value == "FX") {
            BreakPlaybackService.setScratchVelocity(null)
            BreakPlaybackService.releaseLiveFx()
            BreakPlaybackService.releaseRollEffect()
            // This runs after the live effects are released, so the mixer is restored without
            // them.
            BreakPlaybackService.setMixer(-1f, autoMix, crossfadeSeconds.intValue)
            // apply() updates the in-memory prefs at once and writes to disk in the background.
            mixPrefs.edit().putBoolean("auto", autoMix).apply()
        }
    }
}
