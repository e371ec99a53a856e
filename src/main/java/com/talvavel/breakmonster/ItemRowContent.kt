/*
 * Draws one chart row in a lazy list. It takes the chart track at the lazy index and finds its
 * resolved discovery track for the current chart year. It then passes the label, the rank, and the
 * playing and queued flags to TalvavelSongRow, along with remembered play and star callbacks.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ItemRowContent(
    private val items: List<BillboardHiddenCatalog.ChartTrack>,
    private val billboardResolved: Map<String, TalvavelDiscovery.Track>,
    private val home: TeraHomeOwnership,
    private val nowVideoId: String?,
    private val onPlayBillboard: (BillboardHiddenCatalog.ChartTrack, Int) -> Unit,
    private val onStarBillboard: (BillboardHiddenCatalog.ChartTrack, Int, Boolean) -> Unit,
    private val queued: (String, String) -> Boolean,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index is the lazy item index and must lie within items.
        val chartTrack = items[index]
        // Resolved tracks are keyed by "<chart year>:<chart track key>"
        val track = billboardResolved["${home.billboardYear}:${chartTrack.key}"]
        val title = chartTrack.label
        val sub = chartTrack.rank
        // The null check on nowVideoId matters because an unresolved row has a null track id,
        // which would otherwise match a null nowVideoId.
        val selected = nowVideoId != null && track?.id == nowVideoId
        val queuedModel = track != null && queued(track.url, track.id)
        // The remembered lambda is rebuilt only when the callback, the chart track or home
        // changes. home.billboardYear is read when the lambda is invoked.
        val onClick = remember(onPlayBillboard, chartTrack, home) {
            { onPlayBillboard(chartTrack, home.billboardYear) }
        }
        val onStarChange = remember(onStarBillboard, chartTrack, home) {
            { starred: Boolean -> onStarBillboard(chartTrack, home.billboardYear, starred) }
        }
        TalvavelSongRow(title, onClick, leading = "♫", number = sub, queued = queuedModel, onStar = onStarChange, playing = selected)
    }
}
