/*
 * Bundles the home mirror list's data and callbacks into one object, so a call site can be passed
 * around and composed later just by calling it. Every property is a val fixed at construction.
 * Plain values such as selectionMode, scrollOffset or listLoaded are therefore snapshots, and
 * fresh values reach the list only through a new instance. References such as scrollState,
 * moveController and favorites keep whatever live state they carry.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable

/**
 * Holds the arguments of one TeraHomeMirrorList call. invoke composes the list again with the
 * same captured values, in its parameter order.
 */
class TeraHomeMirrorListContent(
    val home: TeraHomeOwnership,
    val savedRows: List<BreakPlaylistEntry>,
    val nowPlayingUri: String?,
    val nowPlayingDiscoveryId: String?,
    val scrollState: LazyListState,
    val favorites: RadioFavoritesStore,
    val queued: (String?, String?) -> Boolean,
    val onPlaySaved: (Int, Int) -> Unit,
    val onPlayLocal: (Int) -> Unit,
    val onPlayDiscovery: (TalvavelDiscovery.Track) -> Unit,
    val onPlayRadio: (RadioStation) -> Unit,
    val onPlayBillboard: (BillboardHiddenCatalog.ChartTrack, Int) -> Unit,
    val onStarBillboard: (BillboardHiddenCatalog.ChartTrack, Int, Boolean) -> Unit,
    val billboardResolved: Map<String, TalvavelDiscovery.Track>,
    val onStarSaved: (BreakPlaylistEntry, Boolean) -> Unit,
    val onStarLocal: (BreakItem, Boolean) -> Unit,
    val onStarDiscovery: (TalvavelDiscovery.Track, Boolean) -> Unit,
    val moveController: TeraSongMoveController,
    val onMoveDrop: (Boolean) -> Unit,
    val onRemove: (BreakPlaylistEntry) -> Unit,
    val selectionMode: Boolean,
    val selectedIds: Set<String>,
    val expandedIds: Set<String>,
    val onRowClick: (BreakPlaylistEntry) -> Unit,
    val onRowLongClick: (BreakPlaylistEntry) -> Unit,
    val playlistRows: List<BreakPlaylistEntry>,
    val onDragChanged: (Boolean) -> Unit,
    val onDragStart: (() -> Unit)?,
    val onDragEnd: (() -> Unit)?,
    val onRowMove: (BreakPlaylistEntry, Int) -> Unit,
    val onRowMoved: (BreakPlaylistEntry, Int, Int) -> Unit,
    val highlightedIds: Set<String>,
    val autoScroll: Boolean,
    val scrollOffset: Float,
    val onScrollOffset: (Float) -> Unit,
    val indexedRows: List<IndexedValue<BreakPlaylistEntry>>?,
    val listLoaded: Boolean,
) {
    // Marking the operator @Composable lets composable code call an instance like a function, as
    // content().
    @Composable
    operator fun invoke() {
        // The arguments are positional, so their order must match TeraHomeMirrorList's parameters
        // exactly. Swapping two neighbours of the same type, such as selectedIds and expandedIds
        // (both Set<String>) or onDragStart and onDragEnd, would still compile but would quietly
        // mix up selection and expansion, or start and end.
        TeraHomeMirrorList(home, savedRows, nowPlayingUri, nowPlayingDiscoveryId, scrollState, favorites, queued, onPlaySaved, onPlayLocal, onPlayDiscovery, onPlayRadio, onPlayBillboard, onStarBillboard, billboardResolved, onStarSaved, onStarLocal, onStarDiscovery, moveController, onMoveDrop, onRemove, selectionMode, selectedIds, expandedIds, onRowClick, onRowLongClick, playlistRows, onDragChanged, onDragStart, onDragEnd, onRowMove, onRowMoved, highlightedIds, autoScroll, scrollOffset, onScrollOffset, indexedRows, listLoaded)
    }
}
