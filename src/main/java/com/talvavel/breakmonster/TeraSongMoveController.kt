/*
 * Tracks one touch drag of a playlist track, or of a batch of selected tracks, in Compose state,
 * and turns it into a reorder within the source list or a move to another playlist. A drag starts
 * with begin or beginBatch, is updated by move, moveFingerTo, addListScroll and
 * refreshHoveredTarget, and ends with finish, finishDestination or finishBatch. Every path that
 * ends a drag clears both drag and targetBounds. The root-space geometry in bannerBottomInRoot,
 * targetGridInRoot and targetBounds is set from outside. Once the finger enters the banner band,
 * the drag switches to choosing a playlist, and the finger is hit-tested against that geometry.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

class TeraSongMoveController {
  /**
   * A null value means no drag is in progress; the private setter leaves starting, updating and
   * ending a drag to this controller.
   */
  var drag by mutableStateOf<TeraSongMoveDrag?>(null)
    private set
  var bannerBottomInRoot by mutableFloatStateOf(0f)
  var overlayOriginInRoot by mutableStateOf(Offset.Zero)
  /**
   * This maps destination ids to root-space bounds. It is cleared when a drag begins or finishes,
   * so rects from an earlier drag are never hit.
   */
  val targetBounds = mutableMapOf<Int, Rect>()
  var visibleListInRoot: Rect = Rect.Zero
  var targetGridInRoot: Rect = Rect.Zero

  fun begin(
    source: Int,
    uri: String,
    title: String,
    index: Int,
    count: Int,
    at: Offset,
    height: Float,
  ) {
    targetBounds.clear()
    drag =
      TeraSongMoveDrag(
        source = source,
        uri = uri,
        title = title,
        firstIndex = index,
        count = count,
        finger = at,
        initialFinger = at,
        rowHeight = height.coerceAtLeast(1f),
        targetIndex = index,
      )
  }

  fun beginBatch(
    source: Int,
    uri: String,
    title: String,
    index: Int,
    count: Int,
    at: Offset,
    height: Float,
    selected: List<BreakPlaylistEntry>,
  ) {
    // An empty selection starts nothing and leaves any current drag untouched.
    if (selected.isEmpty()) return
    begin(source, uri, title, index, count, at, height)
    // LinkedHashSet keeps selection order and collapses duplicate URIs, while batchTitles keeps
    // one name per selected entry.
    drag =
      drag?.copy(
        batchUris = selected.mapTo(LinkedHashSet()) { it.uri },
        batchTitles = selected.map { it.name },
      )
  }

  private fun fingerInside(finger: Offset, rect: Rect): Boolean {
    return TeraSongMoveRules.fingerInsideTarget(
      finger.x,
      finger.y,
      rect.left,
      rect.top,
      rect.right,
      rect.bottom,
    )
  }

  private fun destinationUnderFinger(fingerInRoot: Offset): Int? {
    // mutableMapOf iterates in insertion order, so when target rects overlap, the one added first
    // wins.
    if (!fingerInside(fingerInRoot, targetGridInRoot)) return null
    return targetBounds.entries.firstOrNull { fingerInside(fingerInRoot, it.value) }?.key
  }

  fun finishBatch(cancelled: Boolean): Int? {
    val uris = drag?.batchUris
    // A single-track drag is left running here, and null is returned.
    if (uris.isNullOrEmpty()) return null
    return finishDestination(cancelled)
  }

  fun finishDestination(cancelled: Boolean): Int? {
    val current = drag ?: return null
    // The hover is recomputed from the final finger position instead of using the cached
    // hoveredDestination.
    val finalDestination = if (current.choosingPlaylist) destinationUnderFinger(current.finger) else null
    // The state is cleared before the cancel check, so a cancelled drag also ends.
    drag = null
    targetBounds.clear()
    if (cancelled) return null
    return TeraSongMoveRules.dropDestination(
      current.choosingPlaylist,
      finalDestination,
      CANCEL_DESTINATION,
    )
  }

  fun move(delta: Offset) {
    val current = drag ?: return
    updateFinger(current, current.finger + delta)
  }

  fun moveFingerTo(fingerInRoot: Offset) {
    val current = drag ?: return
    updateFinger(current, fingerInRoot)
  }

  private fun updateFinger(current: TeraSongMoveDrag, finger: Offset) {
    // Once the finger enters the banner area, the drag stays in playlist-choosing mode.
    val choosingPlaylist =
      current.choosingPlaylist ||
        (bannerBottomInRoot > 0f && finger.y in 0f..bannerBottomInRoot)
    drag =
      current.copy(
        finger = finger,
        targetIndex =
          if (current.batchUris.isNotEmpty()) {
            // Batch drags never pick a reorder slot.
            current.firstIndex
          } else {
            TeraSongMoveRules.targetIndex(
              start = current.firstIndex,
              fingerDistance = finger.y - current.initialFinger.y,
              scrollDistance = current.scrollShiftPx,
              rowHeight = current.rowHeight,
              count = current.count,
            )
          },
        choosingPlaylist = choosingPlaylist,
        hoveredDestination =
          if (choosingPlaylist) {
            destinationUnderFinger(finger)
          } else {
            null
          },
      )
  }

  fun addListScroll(deltaPx: Float) {
    val current = drag ?: return
    // Scrolling is ignored while a playlist is being chosen, so scrollShiftPx stays frozen.
    if (current.choosingPlaylist) return
    val shift = current.scrollShiftPx + deltaPx
    drag =
      current.copy(
        targetIndex =
          TeraSongMoveRules.targetIndex(
            current.firstIndex,
            current.deltaY,
            shift,
            current.rowHeight,
            current.count,
          ),
        scrollShiftPx = shift,
      )
  }

  fun refreshHoveredTarget() {
    val current = drag ?: return
    if (!current.choosingPlaylist) return
    val hovered = destinationUnderFinger(current.finger)
    // The state is written only when the hovered target actually changes.
    if (hovered != current.hoveredDestination) {
      drag = current.copy(hoveredDestination = hovered)
    }
  }

  /**
   * Returns null when there is nothing to report, a NEW_PLAYLIST marker with source and URI for
   * the caller, "ORDER_CHANGED", or a user-facing message.
   */
  fun finish(cancelled: Boolean, store: BreakPlaylistStore): String? {
    val current = drag ?: return null
    drag = null
    targetBounds.clear()
    if (cancelled) return null
    if (current.choosingPlaylist) {
      val target =
        TeraSongMoveRules.dropDestination(
          current.choosingPlaylist,
          current.hoveredDestination,
          CANCEL_DESTINATION,
        ) ?: return null
      if (target == NEW_PLAYLIST_DESTINATION) {
        return "NEW_PLAYLIST:${current.source}:${current.uri}"
      }
      return if (store.moveEntryTo(current.source, target, current.uri)) {
        "Moved to ${store.displayName(target)}"
      } else {
        "Cannot move track"
      }
    }
    // This is the reorder path; a missing source list ends it with null.
    val list = store.lists.getOrNull(current.source) ?: return null
    val from = list.indexOfFirst { it.uri == current.uri }
    val target = current.targetIndex.coerceIn(0, list.lastIndex)
    if (from == -1 || from == target) return null
    val anchor = list[target]
    // The last argument says whether to place the track after the anchor. For example, with from 2
    // and target 5, the anchor is list[5] and the argument is true; with from 3 and target 1, it
    // is false.
    return if (store.moveRelative(current.source, current.uri, anchor.uri, target > from)) {
      "ORDER_CHANGED"
    } else {
      "Cannot reorder track"
    }
  }

  companion object {
    const val CANCEL_DESTINATION = -1
    const val NEW_PLAYLIST_DESTINATION = -2
  }
}
