/*
 * Swipe callback for a local song: while selecting, it calls onSwipeAddToPl, which does nothing
 * when that is null; otherwise it hands a TERA_LOCAL entry and -11 to onQuickUpSingle.
 */
package com.talvavel.breakmonster

internal class LocalSongSwipe(
  private val selecting: Boolean,
  private val onSwipeAddToPl: (() -> Unit)?,
  private val onQuickUpSingle: (BreakPlaylistEntry, Int) -> Unit,
  private val song: BreakItem,
) : () -> Unit {
  override operator fun invoke() {
    if (selecting) {
      onSwipeAddToPl?.invoke()
    } else {
      onQuickUpSingle(
          BreakPlaylistEntry(
              song.name,
              song.file.uri.toString(),
              song.isYoutube,
              false,
              "TERA_LOCAL"
          ),
          -11
      )
    }
  }
}
