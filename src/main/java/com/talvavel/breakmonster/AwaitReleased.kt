package com.talvavel.breakmonster

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

// Waits for the pointer to lift; a null result means the gesture was cancelled first.
internal suspend fun AwaitPointerEventScope.awaitReleased(cancelledBeforeHold: Ref.BooleanRef): PointerInputChange? =
waitForUpOrCancellation().also { cancelledBeforeHold.element = it == null }
