/*
 * Holds an immutable snapshot of one track drag, replaced through copy on each update so Compose
 * sees every change.
 */
package com.talvavel.breakmonster

import androidx.compose.ui.geometry.Offset

data class TeraSongMoveDrag(
  val source: Int,
  val uri: String,
  val title: String,
  val firstIndex: Int,
  val count: Int,
  val finger: Offset,
  val initialFinger: Offset,
  val rowHeight: Float,
  val targetIndex: Int,
  val scrollShiftPx: Float = 0f,
  val choosingPlaylist: Boolean = false,
  val hoveredDestination: Int? = null,
  val batchUris: Set<String> = emptySet(),
  val batchTitles: List<String> = emptyList(),
) {
  /**
   * Vertical finger travel since the drag began; for example, a y of 300 then 420 gives 120.
   */
  val deltaY: Float get() = finger.y - initialFinger.y
}
