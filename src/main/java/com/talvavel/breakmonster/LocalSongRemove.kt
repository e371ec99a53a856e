/*
 * A no-argument remove callback that rebuilds the held song as a TERA_LOCAL playlist entry and
 * passes it to onRemove.
 */
package com.talvavel.breakmonster

internal class LocalSongRemove(
  private val onRemove: (BreakPlaylistEntry) -> Unit,
  private val song: BreakItem,
) : () -> Unit {
  override operator fun invoke() {
    onRemove(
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
