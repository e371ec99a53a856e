/*
 * A no-argument callback that turns the held local song into a TERA_LOCAL playlist entry and hands
 * it to onBeginSelection.
 */
package com.talvavel.breakmonster

internal class LocalSongBeginSelection(
  private val onBeginSelection: (BreakPlaylistEntry) -> Unit,
  private val song: BreakItem,
) : () -> Unit {
  override operator fun invoke() {
    onBeginSelection(
        BreakPlaylistEntry(
            song.name,
            song.file.uri.toString(),
            song.isYoutube,
            false,
            "TERA_LOCAL"
        )
    )
  }
}
