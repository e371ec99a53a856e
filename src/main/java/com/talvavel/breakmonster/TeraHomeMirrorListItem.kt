package com.talvavel.breakmonster

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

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
    private val queued: (String, String) -> Boolean,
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
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override operator fun invoke(
      scope: LazyItemScope,
      index: Int,
      composer: Composer,
      changed: Int
    ) {
      var dirty: Int = changed
      // Ask the composer about the scope only when the caller left its state bits unset; 4 marks
      // it changed, 2 unchanged.
      if ((changed and 6) == 0) {
        dirty = dirty or (if (composer.changed(scope)) 4 else 2)
      }
      // The same for the index, using bits 16 and 32.
      if ((changed and 48) == 0) {
        dirty = dirty or (if (composer.changed(index)) 32 else 16)
      }
      // Skip when neither the scope nor the index changed and the composer allows skipping
      if ((dirty and 147) != 146 || !composer.skipping) {
        if (isTraceInProgress()) {
          traceEventStart(
            -1139979119,
            dirty,
            -1,
            "com.talvavel.breakmonster.TeraHomeMirrorList.<anonymous>.<anonymous>.<anonymous> (TeraHomeMirrorList.kt:67)"
          )
        }
        // While filtering, savedMatches holds the visible rows paired with their position in
        // savedRows, so index counts matches, not saved rows.
        val match: IndexedValue<BreakPlaylistEntry>? = savedMatches?.get(index)
        val rowIndex: Int = match?.index ?: index
        // Without a match, the lazy index is the position in savedRows.
        val row: BreakPlaylistEntry = match?.value ?: savedRows[rowIndex]
        val name: String = row.name
        // One-based position; the row at rowIndex 4 gets 5.
        val idx: Int = rowIndex + 1
        val onLongPress: (() -> Unit)?
        composer.startReplaceGroup(-303252364)
        if (row.isRadioStation()) {
          onLongPress = null
        } else {
          composer.startReplaceGroup(-1633490746)
          val beginInvalid: Boolean =
              (composer.changed(onBeginSelection) or composer.changed(row))
          var beginRemembered: Any? = composer.rememberedValue()
          // Rebuild the lambda when a captured value changes or on first composition, when the
          // slot still holds Composer.Empty.
          if (beginInvalid || beginRemembered === Composer.Empty) {
            beginRemembered = { onBeginSelection.invoke(row) }
            composer.updateRememberedValue(beginRemembered)
          }
          @Suppress("UNCHECKED_CAST")
          onLongPress = beginRemembered as () -> Unit
          composer.endReplaceGroup()
        }
        composer.endReplaceGroup()
        val modifier: Modifier = teraSongMovePreview(
            with(scope) { Modifier.animateItem() },
            moveController,
            home.playlistIndex,
            row.uri,
            rowIndex,
            composer,
            0
        )
        // No controller is passed while filtering or for radio station rows.
        val controller: TeraSongMoveController? = if (filtering || row.isRadioStation()) null else moveController
        val playlist: Int = home.playlistIndex
        val listSize: Int = savedRows.size
        val rowUri: String = row.uri
        val selected: Boolean = selectedUris.contains(row.uri)
        val onSwipe: (() -> Unit)?
        composer.startReplaceGroup(-303226300)
        if (row.isRadioStation()) {
          onSwipe = null
        } else {
          composer.startReplaceGroup(-1224400529)
          // The key lists everything the lambda captures; changedInstance(home) compares by
          // identity.
          val swipeInvalid: Boolean =
              (composer.changed(selecting) or
                      composer.changed(onSwipeAddToPl) or
                      composer.changed(onQuickUpSingle) or
                      composer.changed(row) or
                      composer.changedInstance(home))
          var swipeRemembered: Any? = composer.rememberedValue()
          if (swipeInvalid || swipeRemembered === Composer.Empty) {
            swipeRemembered = {
              if (selecting) {
                onSwipeAddToPl?.invoke()
              } else {
                // playlistIndex is read when the swipe fires, not when the lambda was built.
                onQuickUpSingle.invoke(row, home.playlistIndex)
              }
            }
            composer.updateRememberedValue(swipeRemembered)
          }
          @Suppress("UNCHECKED_CAST")
          onSwipe = swipeRemembered as () -> Unit
          composer.endReplaceGroup()
        }
        composer.endReplaceGroup()
        val rowEntry: BreakPlaylistEntry? = if (row.isRadioStation()) null else row
        val flashing: Boolean = pendingRemoval.contains(row.uri)
        val sym: String = if (row.isRadioStation()) "◉" else "♫"
        val artUri: String = if (row.isRadioStation()) row.uri else ""
        val nowPlaying: Boolean = row.uri == nowUri
        val alreadyUp: Boolean = queued.invoke(row.uri, row.videoId)
        val onStar: ((Boolean) -> Unit)?
        composer.startReplaceGroup(-303194760)
        // Radio and missing rows get no star callback.
        if (row.isRadioStation() || row.missing) {
          onStar = null
        } else {
          composer.startReplaceGroup(-1633490746)
          val starInvalid: Boolean =
              (composer.changed(onStarSaved) or composer.changed(row))
          var starRemembered: Any? = composer.rememberedValue()
          if (starInvalid || starRemembered === Composer.Empty) {
            starRemembered = { starred: Boolean -> onStarSaved.invoke(row, starred) }
            composer.updateRememberedValue(starRemembered)
          }
          @Suppress("UNCHECKED_CAST")
          onStar = starRemembered as (Boolean) -> Unit
          composer.endReplaceGroup()
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1224400529)
        // match, rowIndex and savedRows are keys because the filtered branch of the lambda reads
        // them.
        val selectInvalid: Boolean =
            (composer.changed(selecting) or
                    composer.changed(onSelect) or
                    composer.changed(row) or
                    composer.changedInstance(match) or
                    composer.changed(rowIndex) or
                    composer.changedInstance(
                        savedRows
                    ) or composer.changed(onPlaySaved) or composer.changedInstance(home))
        var selectRemembered: Any? = composer.rememberedValue()
        if (selectInvalid || selectRemembered === Composer.Empty) {
          selectRemembered = {
            if (selecting) {
              onSelect.invoke(row)
            } else {
              // When filtered, look the row up again in the full list
              var idxInFullList: Int = rowIndex
              // The scan finds the first entry with the same uri. If uris repeat, the earliest one
              // wins. It gives -1 when no entry matches.
              if (match != null) {
                val iterator = savedRows.iterator()
                idxInFullList = 0
                while (true) {
                  if (!iterator.hasNext()) {
                    idxInFullList = -1
                    break
                  }
                  if (iterator.next().uri == row.uri) {
                    break
                  }
                  idxInFullList++
                }
              }
              // playlistIndex is read at click time.
              onPlaySaved.invoke(home.playlistIndex, idxInFullList)
            }
          }
          composer.updateRememberedValue(selectRemembered)
        }
        @Suppress("UNCHECKED_CAST")
        val selectClick: () -> Unit = selectRemembered as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1633490746)
        val removeInvalid: Boolean =
            (composer.changed(onRemove) or composer.changed(row))
        var removeRemembered: Any? = composer.rememberedValue()
        if (removeInvalid || removeRemembered === Composer.Empty) {
          removeRemembered = { onRemove.invoke(row) }
          composer.updateRememberedValue(removeRemembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onRemoveClick: () -> Unit = removeRemembered as () -> Unit
        composer.endReplaceGroup()
        // These values go to the row as they are, with no remembered wrapper.
        val onMoveDropNow: (Boolean) -> Unit = onMoveDrop
        val selectingNow: Boolean = selecting
        val batchSelectionNow: List<BreakPlaylistEntry> = batchSelection
        val onBatchDropNow: (Boolean) -> Unit = onBatchDrop
        val onBatchRemoveNow: () -> Unit = onBatchRemove
        val pendingRemovalFlashNow: Boolean = pendingRemovalFlash
        val batchSwipeRevealNow: Float = batchSwipeReveal
        val onBatchSwipeRevealNow: (Float) -> Unit = onBatchSwipeReveal
        composer.startReplaceGroup(-1746271574)
        val dropInvalid: Boolean =
            (composer.changed(onDropSingle) or composer.changed(row) or composer.changedInstance(home))
        var dropRemembered: Any? = composer.rememberedValue()
        if (dropInvalid || dropRemembered === Composer.Empty) {
          // The drop sign is forwarded unchanged with the playlist index current at drop time.
          dropRemembered = { signed: Int ->
            onDropSingle.invoke(row, home.playlistIndex, signed)
          }
          composer.updateRememberedValue(dropRemembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onDrop: (Int) -> Unit = dropRemembered as (Int) -> Unit
        composer.endReplaceGroup()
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
                onMoveDropNow,
                nowPlaying,
                selectingNow,
                selected,
                batchSelectionNow,
                onBatchDropNow,
                onBatchRemoveNow,
                flashing,
                pendingRemovalFlashNow,
                batchSwipeRevealNow,
                onBatchSwipeRevealNow,
                rowEntry,
                onDrop,
                artUri,
                false,
                composer,
                0,
                0,
                0,
                0,
                640,
                1
            )
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        composer.skipToGroupEnd()
      }
    }
  }
