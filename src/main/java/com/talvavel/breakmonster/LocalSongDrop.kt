/*
 * Drop callback that forwards the song as a TERA_LOCAL entry to onDropSingle, with -11 in the slot
 * where saved-playlist rows pass their playlist index, plus the caller's signed value.
 */
package com.talvavel.breakmonster

internal class LocalSongDrop(
  private val onDropSingle: (BreakPlaylistEntry, Int, Int) -> Unit,
  private val song: BreakItem,
) : (Int) -> Unit {
  override operator fun invoke(signed: Int) {
    onDropSingle(
        BreakPlaylistEntry(
            song.name,
            song.file.uri.toString(),
            song.isYoutube,
            false,
            "TERA_LOCAL"
        ),
        -11,
        signed
    )
  }
}
