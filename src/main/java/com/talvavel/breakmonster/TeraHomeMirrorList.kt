/*
 * Renders the home screen's current list in one lazy column, choosing rows by the string in
 * home.kind: discovery or search tracks, local device items, radio stations, chart tracks or
 * playlist entries. Each branch keys its rows by a stable string and hands the row content to a
 * per-kind item builder, which is then invoked with the list scope and the row index. Callbacks
 * are adapted so that the click, long-click and remove handlers for saved rows also receive
 * discovery and local rows, wrapped as BreakPlaylistEntry values. The optional footer is appended
 * after the rows in every case.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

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
    queued: (String?, String?) -> Boolean,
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
    footer: (LazyListScope.() -> Unit)? = null,
) {
    // The bounds are rewritten on every layout pass, so the move controller always holds the
    // list's latest on-screen rectangle while rows are dragged.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            // Lets the move controller know where the visible list sits on screen.
            .onGloballyPositioned { coords -> moveController.visibleListInRoot = coords.boundsInRoot() },
        state = scrollState,
    ) {
        // Any kind not listed here adds no rows, but the footer below still runs.
        when (home.kind) {
            "SEARCH", "HOME_DISCOVERY" -> {
                // Keys come from track ids and must be unique, because a LazyColumn rejects
                // duplicate keys. A click wraps the track as an entry with sourceKind
                // "TERA_HOME_DISCOVERY" and the track id as videoId, so onRowClick receives the
                // same type as it does for saved rows.
                itemsIndexed(home.discoveries, key = { _, song -> song.id }) { idx, song ->
                    TeraHomeMirrorItem(
                        home.discoveries, moveController, home, emptySet(), selectedIds, nowPlayingDiscoveryId.orEmpty(),
                        { _, id -> queued(song.url, id) }, selectionMode,
                        { onRowClick(BreakPlaylistEntry(it.title, it.url, true, sourceKind = "TERA_HOME_DISCOVERY", videoId = it.id)) },
                        onPlayDiscovery, onStarDiscovery,
                        { SongRemoveAction(onRemove, it)() },
                        {}, { _, _ -> },
                        { SongBeginSelectionAction(onRowLongClick, it)() },
                        playlistRows, onMoveDrop, {}, false, 0f, {}, { _, _, _ -> },
                    )(this, idx)
                }
            }
            "LOCAL" -> {
                // Rows are keyed by the file URI string, while play is reported by position, so
                // onPlayLocal(2) refers to the third element of home.items.
                itemsIndexed(home.items, key = { _, song -> song.file.uri.toString() }) { idx, song ->
                    TeraHomeMirrorBreakItemContent(
                        home.items, moveController, home, emptySet(), selectedIds, nowPlayingUri, { uri, _ -> queued(uri, null) },
                        selectionMode, { onRowClick(BreakPlaylistEntry.device(it)) }, { onPlayLocal(idx) }, onStarLocal,
                        { onRemove(BreakPlaylistEntry.device(it)) }, {}, { _, _ -> }, { onRowLongClick(BreakPlaylistEntry.device(it)) },
                        playlistRows, onMoveDrop, {}, false, 0f, {}, { _, _, _ -> },
                    )(this, idx)
                }
            }
            "RADIO" -> {
                // The station URL is the key, so two stations sharing a URL would collide.
                itemsIndexed(home.stations, key = { _, station -> station.url }) { i, _ ->
                    TeraHomeMirrorRadioItemContent(home.stations, nowPlayingUri, onPlayRadio, favorites)(this, i)
                }
            }
            "BILLBOARD" -> {
                // The empty message waits for listLoaded, so an unloaded chart shows nothing
                // instead of "NO SONGS".
                if (listLoaded && home.billboardTracks.isEmpty()) {
                    item { billboardEmptyStateBlock() }
                }
                // Chart rows are keyed by track.key, and billboardResolved is passed through with
                // each row.
                itemsIndexed(home.billboardTracks, key = { _, track -> track.key }) { i, _ ->
                    ItemRowContent(home.billboardTracks, billboardResolved, home, nowPlayingDiscoveryId, onPlayBillboard, onStarBillboard, queued)(this, i)
                }
            }
            "PLAYLISTS" -> {
                // Indexed rows (when given) replace the saved rows.
                if (indexedRows != null && indexedRows.isEmpty()) {
                    // This message appears only when indexedRows is given and empty; when
                    // indexedRows is null and savedRows is empty, the list stays blank.
                    item { playlistEmptyStateBlock() }
                }
                // The count and key both read from indexedRows when it is present. For example,
                // with three indexed rows, exactly three items are built and savedRows is not
                // read. Keys are entry URIs, so these must be unique.
                items(
                    indexedRows?.size ?: savedRows.size,
                    key = { idx -> (indexedRows?.get(idx)?.value ?: savedRows[idx]).uri },
                ) { idx ->
                    val row = indexedRows?.get(idx)
                    val entry = row?.value ?: savedRows[idx]
                    // The boolean argument tells the item whether indexedRows is in use, and
                    // onRowMoved is passed through for reordering.
                    TeraHomeMirrorListItem(
                        indexedRows, savedRows, onRowLongClick, moveController, home, indexedRows != null, selectedIds, selectionMode,
                        null, onRowMove, emptySet(), nowPlayingUri.orEmpty(), queued, onStarSaved, onRowClick, onPlaySaved, onRemove,
                        onMoveDrop, playlistRows, onMoveDrop, {}, false, 0f, {}, onRowMoved,
                    )(this, idx)
                }
            }
            else -> Unit
        }
        // The footer receives the same LazyListScope, so it can add further items after the rows.
        footer?.invoke(this)
    }
}

/**
 * The text is looked up through AppLanguage and drawn full width with 16dp padding.
 */
@Composable
private fun billboardEmptyStateBlock() = Text(AppLanguage.text("NO SONGS"), Modifier.fillMaxWidth().padding(16.dp), color = TeraText)

/**
 * This mirrors the chart empty state, differing only in the text key.
 */
@Composable
private fun playlistEmptyStateBlock() = Text(AppLanguage.text("EMPTY PLAYLIST"), Modifier.fillMaxWidth().padding(16.dp), color = TeraText)
