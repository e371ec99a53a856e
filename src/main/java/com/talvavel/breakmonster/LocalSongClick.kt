/*
 * The click callback for a local song row: while selecting, it wraps the song as a TERA_LOCAL
 * entry for onSelect, and otherwise it plays the index fixed at construction.
 */
package com.talvavel.breakmonster

internal class LocalSongClick(
  private val selecting: Boolean,
  private val onSelect: (BreakPlaylistEntry) -> Unit,
  private val song: BreakItem,
  private val onPlayLocal: (Int) -> Unit,
  private val index: Int,
) : () -> Unit {
  override operator fun invoke() {
    if (selecting) {
      onSelect(
          BreakPlaylistEntry(
              song.name,
              song.file.uri.toString(),
              song.isYoutube,
              false,
              "TERA_LOCAL"
          )
      )
    } else {
      onPlayLocal.invoke(index)
    }
  }
}
