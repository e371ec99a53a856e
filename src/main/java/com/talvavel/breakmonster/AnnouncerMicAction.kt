/*
 * Packages the announcer mic start as a no-argument function object, so a screen can hand it out
 * as a click handler. Invoking it runs startAnnouncerMic with the captured dictation, context,
 * launcher and three pieces of Compose state. That function resets the help and error state, then
 * branches on whether RECORD_AUDIO is granted.
 */
package com.talvavel.breakmonster

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

internal class AnnouncerMicAction(
    private val dictation: TeraDeviceMicDictation, private val context: Context, private val launcher: ManagedActivityResultLauncher<String, Boolean>, private val showMicHelp: MutableState<Boolean>, private val beginAfterPermission: MutableState<Boolean>, private val micError: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        startAnnouncerMic(dictation, context, launcher, showMicHelp, beginAfterPermission, micError)
    }
}

/**
 * The announcer's mic: dictation starts at once when the microphone is granted; otherwise it is
 * asked for, and the launcher's answer starts dictation (or shows why it can't).
 */
internal fun startAnnouncerMic(
    dictation: TeraDeviceMicDictation,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    showMicHelp: MutableState<Boolean>,
    beginAfterPermission: MutableState<Boolean>,
    micError: MutableState<String>,
) {
    // Both are cleared before either branch, so a help panel or message from an earlier attempt is
    // gone whichever path runs.
    showMicHelp.value = false
    micError.value = ""
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        dictation.start()
    } else {
        // Set before the launch, so the flag is already true when the permission answer comes
        // back.
        beginAfterPermission.value = true
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}
