package com.talvavel.breakmonster

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Holds the dictation, launcher and state holders so a no-argument callback can forward them all
 * unchanged.
 */
internal class TalvavelAppLambda3(
    private val dictation: TeraDeviceMicDictation, private val context: Context, private val launcher: ManagedActivityResultLauncher<String, Boolean>, private val showMicHelp: MutableState<Boolean>, private val beginAfterPermission: MutableState<Boolean>, private val micError: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        talvavelAppLambda3(dictation, context, launcher, showMicHelp, beginAfterPermission, micError)
    }
}
