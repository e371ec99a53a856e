package com.talvavel.breakmonster

import android.content.Context
import android.net.Uri

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

/**
 * One tappable row per saved backup archive; tapping it loads that archive.
 */
@Suppress("ProduceStateDoesNotAssignValue", "UNCHECKED_CAST", "USELESS_CAST")
class PlaylistItemRow(
    private val items: List<Pair<String, Uri>>,
    private val coroutineScope: CoroutineScope,
    private val counts: State<(BundledCatalogProgress) -> kotlin.Unit>,
    private val backupBusy: MutableState<Boolean>,
    private val progress: State<(Float?) -> kotlin.Unit>,
    private val context: Context,
    private val archiveChooserOpen: MutableState<Boolean>,
    private val restoreSelected: MutableState<Set<String>>,
    private val pendingArchive: MutableState<PlaylistBackup.Archive?>,
    private val replaceConfirm: MutableState<Boolean>,
) : Function4<LazyItemScope, Int, Composer, Int, kotlin.Unit> {
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        var `$dirty` = `$changed`
        sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
        // Bits 0x6 describe the scope argument; if the caller left them unset, compare it here:
        // 0x4 changed, 0x2 same.
        if ((`$changed` and 0x6) == 0) {
            `$dirty` =
                `$dirty` or
                if (`$composer`.changed(`$this$items`)) 0x4 else 0x2
        }
        // Bits 0x30 do the same for index: 0x20 changed, 0x10 same.
        if ((`$changed` and 0x30) == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(index)) 0x20 else 0x10
        }
        // The row is skipped only when the mask says scope and index are unchanged and the
        // composer permits skipping.
        if ((`$dirty` and 0x93) == 146 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // index comes from the lazy list, so it must stay within items.
            val pair = items[index]
            `$composer`.startReplaceGroup(-2069630806)
            val (label, uri) = pair
            // The row is at least 52dp tall even when the label is short.
            val rowModifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
            `$composer`.startReplaceGroup(-1224400529)
            // The click lambda is rebuilt when coroutineScope, counts, backupBusy, progress,
            // context or this row's uri changes. The other captured states are not compared here.
            val invalid = `$composer`.changedInstance(coroutineScope) or
                `$composer`.changed(counts) or
                `$composer`.changed(backupBusy) or
                `$composer`.changed(progress) or
                `$composer`.changedInstance(context) or
                `$composer`.changedInstance(uri)
            // On first composition the slot is Empty, so a lambda is always created before the
            // first use.
            var onClick = `$composer`.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = {
                    `PlaylistBackupDialogs$loadArchive`(
                        coroutineScope,
                        archiveChooserOpen,
                        context,
                        counts,
                        backupBusy,
                        progress,
                        restoreSelected,
                        pendingArchive,
                        replaceConfirm,
                        uri
                    )
                }
                `$composer`.updateRememberedValue(onClick)
            }
            `$composer`.endReplaceGroup()
            // clickable sits on the full-width modifier, so the whole row is the tap target.
            Row(
                modifier = rowModifier.clickable(onClick = onClick as () -> kotlin.Unit),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = label,
                    fontSize = 17.sp,
                )
            }
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
