/*
 * Renders one row of a saved playlist in a lazy list, working from either the full list or a
 * filtered list of matches. The constructor holds the list state and callbacks. invoke resolves
 * the row for a list position, derives its display flags, and builds remembered callbacks keyed on
 * what they capture. It then passes everything to TalvavelSongRow. Radio-station rows get no
 * long-press, swipe, star, drag reordering or row entry, and they get their own symbol and art
 * uri; reordering is also off while filtering.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Every field is fixed at construction, so a row shows the state that was passed in when this
 * instance was built.
 */
internal class TeraHomeMirrorListItem(
    private val savedMatches: List<IndexedValue<BreakPlaylistEntry>>?,
    private val savedRows: List<BreakPlaylistEntry>,
    private val onBeginSelection: (BreakPlaylistEntry) -> Unit,
    private val moveController: TeraSongMoveController,
    private val home: TeraHomeOwnership,
    private val filtering: Boolean,
    private val selectedUris: Set<String>,
    private val selecting: Boolean,
    private val onSwipeAddToPl: (() -> Unit)?,
    private val onQuickUpSingle: (BreakPlaylistEntry, Int) -> Unit,
    private val pendingRemoval: Set<String>,
    private val nowUri: String,
    private val queued: (String, String?) -> Boolean,
    private val onStarSaved: (BreakPlaylistEntry, Boolean) -> Unit,
    private val onSelect: (BreakPlaylistEntry) -> Unit,
    private val onPlaySaved: (Int, Int) -> Unit,
    private val onRemove: (BreakPlaylistEntry) -> Unit,
    private val onMoveDrop: (Boolean) -> Unit,
    private val batchSelection: List<BreakPlaylistEntry>,
    private val onBatchDrop: (Boolean) -> Unit,
    private val onBatchRemove: () -> Unit,
    private val pendingRemovalFlash: Boolean,
    private val batchSwipeReveal: Float,
    private val onBatchSwipeReveal: (Float) -> Unit,
    private val onDropSingle: (BreakPlaylistEntry, Int, Int) -> Unit,

) {
    /**
     * Called once per lazy item; the scope is used only for animateItem, and index is a position
     * in the matches when filtering, or in savedRows otherwise.
     */
    @Composable
    operator fun invoke(
      scope: LazyItemScope,
      index: Int,
    ) {
        // When savedMatches is set, index must be below its size; each match carries its position
        // in savedRows, so a match (4, entry) at index 0 gives rowIndex 4.
        val match: IndexedValue<BreakPlaylistEntry>? = savedMatches?.get(index)
        val rowIndex: Int = match?.index ?: index
        val row: BreakPlaylistEntry = match?.value ?: savedRows[rowIndex]
        val name: String = row.name
        // The shown number is one-based and comes from the full-list position, so a filtered row
        // keeps its number: rowIndex 4 shows 5.
        val idx: Int = rowIndex + 1
        val onLongPress: (() -> Unit)? =
          if (row.isRadioStation()) null
          else remember(onBeginSelection, row) { { onBeginSelection.invoke(row) } }
        // The move preview is attached to every row, including filtered rows and radio stations,
        // for which controller below is null.
        val modifier: Modifier = with(scope) { Modifier.animateItem() }
            .teraSongMovePreview(moveController, home.playlistIndex, row.uri, rowIndex)
        // Reordering is withheld while filtering, where list positions differ from saved
        // positions, and for radio stations.
        val controller: TeraSongMoveController? = if (filtering || row.isRadioStation()) null else moveController
        val playlist: Int = home.playlistIndex
        val listSize: Int = savedRows.size
        val rowUri: String = row.uri
        // Selection is matched by uri, so rows that share a uri are selected together.
        val selected: Boolean = selectedUris.contains(row.uri)
        // The key lists everything the lambda captures.
        val onSwipe: (() -> Unit)? =
          if (row.isRadioStation()) null
          else remember(selecting, onSwipeAddToPl, onQuickUpSingle, row, home) {
            {
              if (selecting) {
                onSwipeAddToPl?.invoke()
              } else {
                onQuickUpSingle.invoke(row, home.playlistIndex)
              }
            }
          }
        val rowEntry: BreakPlaylistEntry? = if (row.isRadioStation()) null else row
        val flashing: Boolean = pendingRemoval.contains(row.uri)
        val sym: String = if (row.isRadioStation()) "◉" else "♫"
        val artUri: String = if (row.isRadioStation()) row.uri else ""
        val nowPlaying: Boolean = row.uri == nowUri
        val alreadyUp: Boolean = queued.invoke(row.uri, row.videoId)
        // Missing rows also get no star control, not only radio stations.
        val onStar: ((Boolean) -> Unit)? =
          if (row.isRadioStation() || row.missing) null
          else remember(onStarSaved, row) { { starred: Boolean -> onStarSaved.invoke(row, starred) } }
        // The keys include match and savedRows, so the click is rebuilt whenever the filter result
        // or the list changes.
        val selectClick: () -> Unit = remember(selecting, onSelect, row, match, rowIndex, savedRows, onPlaySaved, home) {
          {
            if (selecting) {
              onSelect.invoke(row)
            } else {
              // When filtered, look the row up again in the full list
              var idxInFullList: Int = rowIndex
              if (match != null) {
                // This takes the first row with the uri, so with duplicate uris it can differ from
                // match.index, and indexOfFirst gives -1 when no row has it.
                idxInFullList = savedRows.indexOfFirst { it.uri == row.uri }
              }
              onPlaySaved.invoke(home.playlistIndex, idxInFullList)
            }
          }
        }
        val onRemoveClick: () -> Unit = remember(onRemove, row) { { onRemove.invoke(row) } }
        // Unlike local-song drops, this passes the real playlist index, and the row supplies the
        // signed value.
        val onDrop: (Int) -> Unit = remember(onDropSingle, row, home) {
          { signed: Int -> onDropSingle.invoke(row, home.playlistIndex, signed) }
        }
        // The other values go to the row as they are, with no remembered wrapper.
        TalvavelSongRow(
                name,
                selectClick,
                modifier,
                sym,
                idx,
                alreadyUp,
                onStar,
                null,
                onRemoveClick,
                false,
                onSwipe,
                onLongPress,
                controller,
                playlist,
                rowIndex,
                listSize,
                rowUri,
                onMoveDrop,
                nowPlaying,
                selecting,
                selected,
                batchSelection,
                onBatchDrop,
                onBatchRemove,
                flashing,
                pendingRemovalFlash,
                batchSwipeReveal,
                onBatchSwipeReveal,
                rowEntry,
                onDrop,
                artUri,
                false,
            )
    }
  }
