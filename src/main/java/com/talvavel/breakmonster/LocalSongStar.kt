/*
 * Forwards the held song and the new starred flag to onStarLocal.
 */
package com.talvavel.breakmonster

internal class LocalSongStar(
  private val onStarLocal: (BreakItem, Boolean) -> Unit,
  private val song: BreakItem,
) : (Boolean) -> Unit {
  override operator fun invoke(starred: Boolean) {
    onStarLocal(song, starred)
  }
}
