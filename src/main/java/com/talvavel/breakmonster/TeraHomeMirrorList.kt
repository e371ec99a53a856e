package com.talvavel.breakmonster

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * Home Mirror = current viewport / loaded list (Home, Saved, local, radio, billboards).
 */
@Composable
fun TeraHomeMirrorList(
    home: TeraHomeOwnership,
    savedRows: List<BreakPlaylistEntry>,
    nowPlayingUri: String?,
    nowPlayingDiscoveryId: String?,
    scrollState: LazyListState,
    favorites: RadioFavoritesStore,
    queued: (String, String) -> Boolean,
    onPlaySaved: (Int, Int) -> Unit,
    onPlayLocal: (Int) -> Unit,
    onPlayDiscovery: (TalvavelDiscovery.Track) -> Unit,
    onPlayRadio: (RadioStation) -> Unit,
    onPlayBillboard: (BillboardHiddenCatalog.ChartTrack, Int) -> Unit,
    onStarBillboard: (BillboardHiddenCatalog.ChartTrack, Int, Boolean) -> Unit,
    billboardResolved: Map<String, TalvavelDiscovery.Track>,
    onStarSaved: (BreakPlaylistEntry, Boolean) -> Unit,
    onStarLocal: (BreakItem, Boolean) -> Unit,
    onStarDiscovery: (TalvavelDiscovery.Track, Boolean) -> Unit,
    moveController: TeraSongMoveController,
    onMoveDrop: (Boolean) -> Unit,
    onRemove: (BreakPlaylistEntry) -> Unit,
    selectionMode: Boolean = false,
    selectedIds: Set<String> = emptySet(),
    expandedIds: Set<String> = emptySet(),
    onRowClick: (BreakPlaylistEntry) -> Unit = {},
    onRowLongClick: (BreakPlaylistEntry) -> Unit = {},
    playlistRows: List<BreakPlaylistEntry> = emptyList(),
    onDragChanged: (Boolean) -> Unit = {},
    onDragStart: (() -> Unit)? = null,
    onDragEnd: (() -> Unit)? = null,
    onRowMove: (BreakPlaylistEntry, Int) -> Unit = { _, _ -> },
    onRowMoved: (BreakPlaylistEntry, Int, Int) -> Unit = { _, _, _ -> },
    highlightedIds: Set<String> = emptySet(),
    autoScroll: Boolean = false,
    scrollOffset: Float = 0f,
    onScrollOffset: (Float) -> Unit = {},
    indexedRows: List<IndexedValue<BreakPlaylistEntry>>? = null,
    listLoaded: Boolean = false,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            // Lets the move controller know where the visible list sits on screen.
            .onGloballyPositioned { coords -> moveController.setVisibleListInRoot(coords.boundsInRoot()) },
        state = scrollState,
    ) {
        // Any kind not listed here falls through to the else branch, which leaves the list empty.
        when (home.kind) {
            "SEARCH", "HOME_DISCOVERY" -> {
                // Keys are discovery IDs, which must be unique within home.discoveries. A
                // duplicate ID throws when the list is laid out.
                itemsIndexed(home.discoveries, key = { _, song -> song.id }) { idx, song ->
                    discoveryRowBlock(
                        song = song,
                        index = idx,
                        home = home,
                        nowPlayingDiscoveryId = nowPlayingDiscoveryId,
                        isQueued = queued,
                        moveController = moveController,
                        selectionMode = selectionMode,
                        selectedIds = selectedIds,
                        highlightedIds = highlightedIds,
                        playlistRows = playlistRows,
                        autoScroll = autoScroll,
                        scrollOffset = scrollOffset,
                        onPlay = { onPlayDiscovery(song) },
                        onStar = { starred -> onStarDiscovery(song, starred) },
                        onRemove = onRemove,
                        onRowClick = onRowClick,
                        onRowLongClick = onRowLongClick,
                        onDragChanged = onDragChanged,
                        onDragStart = onDragStart,
                        onDragEnd = onDragEnd,
                        onRowMove = onRowMove,
                        onRowMoved = onRowMoved,
                        onScrollOffset = onScrollOffset,
                    )
                }
            }
            "LOCAL" -> {
                // Keys are file URIs, which must be unique within home.items. The play callback
                // receives idx, the row's position in home.items.
                itemsIndexed(home.items, key = { _, song -> song.file.uri.toString() }) { idx, song ->
                    localRowBlock(
                        song = song,
                        index = idx,
                        home = home,
                        nowPlayingUri = nowPlayingUri,
                        isQueued = queued,
                        moveController = moveController,
                        selectionMode = selectionMode,
                        selectedIds = selectedIds,
                        highlightedIds = highlightedIds,
                        playlistRows = playlistRows,
                        autoScroll = autoScroll,
                        scrollOffset = scrollOffset,
                        onPlay = { onPlayLocal(idx) },
                        onStar = { starred -> onStarLocal(song, starred) },
                        onRemove = onRemove,
                        onRowClick = onRowClick,
                        onRowLongClick = onRowLongClick,
                        onDragChanged = onDragChanged,
                        onDragStart = onDragStart,
                        onDragEnd = onDragEnd,
                        onRowMove = onRowMove,
                        onRowMoved = onRowMoved,
                        onScrollOffset = onScrollOffset,
                    )
                }
            }
            "RADIO" -> {
                // Keys are station URLs, so two stations with the same URL cannot both be listed.
                items(home.stations, key = { station -> station.url }) { station ->
                    radioRowBlock(
                        station = station,
                        nowPlayingUri = nowPlayingUri,
                        favorites = favorites,
                        onPlay = { onPlayRadio(station) },
                    )
                }
            }
            "BILLBOARD" -> {
                // The empty state waits for listLoaded, so a chart that is still loading shows a
                // blank list rather than an empty message.
                if (listLoaded && home.billboardTracks.isEmpty()) {
                    // This item has no key and is emitted only when there are no tracks, so it
                    // never sits beside track rows.
                    item { billboardEmptyStateBlock() }
                }
                // Keys are track keys, which must be unique within home.billboardTracks.
                items(home.billboardTracks, key = { track -> track.key }) { track ->
                    billboardRowBlock(
                        track = track,
                        home = home,
                        billboardResolved = billboardResolved,
                        nowPlayingDiscoveryId = nowPlayingDiscoveryId,
                        isQueued = queued,
                        onPlay = onPlayBillboard,
                        onStar = onStarBillboard,
                    )
                }
            }
            "PLAYLISTS" -> {
                // Indexed rows (when given) replace the saved rows.
                if (indexedRows != null && indexedRows.isEmpty()) {
                    // The empty state appears only for an empty indexedRows, whether or not
                    // listLoaded is set. An empty savedRows with no indexedRows shows a blank
                    // list.
                    item { playlistEmptyStateBlock() }
                }
                // When indexedRows is non-null its size alone sets the row count, even when it is
                // empty, and savedRows is ignored. Only when it is null are savedRows shown. Keys
                // are entry URIs, so each URI may appear only once in whichever list is used,
                // because LazyColumn rejects duplicate keys.
                items(
                    indexedRows?.size ?: savedRows.size,
                    key = { idx -> (indexedRows?.get(idx)?.value ?: savedRows[idx]).uri },
                ) { idx ->
                    val row = indexedRows?.get(idx)
                    // The same fallback as the key lambda, so a row's entry always matches its
                    // key.
                    val entry = row?.value ?: savedRows[idx]
                    // The index passed on is the entry's position in the list that indexedRows was
                    // built from, not its visible slot. For example, indexedRows =
                    // [IndexedValue(4, e)] shows e as the first row, but index 4 goes to the row
                    // and its play and move callbacks.
                    breakPlaylistRowBlock(
                        entry = entry,
                        index = row?.index ?: idx,
                        home = home,
                        listLoaded = listLoaded,
                        nowPlayingUri = nowPlayingUri,
                        isQueued = queued,
                        moveController = moveController,
                        selectionMode = selectionMode,
                        selectedIds = selectedIds,
                        highlightedIds = highlightedIds,
                        playlistRows = playlistRows,
                        autoScroll = autoScroll,
                        scrollOffset = scrollOffset,
                        onPlay = onPlaySaved,
                        onStar = { starred -> onStarSaved(entry, starred) },
                        onRemove = onRemove,
                        onMoveDrop = onMoveDrop,
                        onRowClick = onRowClick,
                        onRowLongClick = onRowLongClick,
                        onDragChanged = onDragChanged,
                        onDragStart = onDragStart,
                        onDragEnd = onDragEnd,
                        onRowMove = onRowMove,
                        onRowMoved = onRowMoved,
                        onScrollOffset = onScrollOffset,
                    )
                }
            }
            else -> Unit
        }
    }
}
