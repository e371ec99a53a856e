package com.talvavel.breakmonster

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

@Suppress("UNCHECKED_CAST")
internal class PlaylistBackupCancelButton(
    private val saveNameOpen: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        var `$changed` = `$changed`
        // Low two bits equal to 2 mean the caller reports nothing changed; if the composer also
        // allows skipping, the whole button is skipped.
        if ((`$changed` and 0x3) == 2 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1745730812,
                    `$changed`,
                    -1,
                    "com.talvavel.breakmonster.PlaylistBackupDialogs.<anonymous> (TalvavelBackupDialogs.kt:299)"
                )
            }
            // The lambda captures only saveNameOpen and nothing invalidates it, so it is built on
            // first composition and reused afterwards.
            `$composer`.startReplaceGroup(5004770)
            var onCancel = `$composer`.rememberedValue()
            if (onCancel === Composer.Empty) {
                // Cancel only closes the save-name dialog by clearing its flag; nothing is saved.
                onCancel = {
                    saveNameOpen.value = false
                }
                `$composer`.updateRememberedValue(onCancel)
            }
            `$composer`.endReplaceGroup()
            TeraPopupButton(
                "CANCEL",
                onCancel as () -> Unit,
                false,
                null,
                null,
                null,
                `$composer`,
                0x36,
                0x3c
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
