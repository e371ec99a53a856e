/*
 * Saves one playlist link as a .bmq file through persistYoutubePlaylistFile and also puts the
 * result into the shared Ref; when saving throws, the Ref stays unchanged.
 */
package com.talvavel.breakmonster

import kotlin.jvm.internal.Ref

class YoutubeFileSaver(
    private val model: BreakMonsterModel,
    private val playlistIndex: Int,
    private val title: String,
    private val rawUrl: String,
    private val savedFile: Ref.ObjectRef<BreakMonsterModel.SavedYoutubeFile?>
) {
    operator fun invoke(): BreakMonsterModel.SavedYoutubeFile {
            val itemSavedFile = model.persistYoutubePlaylistFile(playlistIndex, title, rawUrl)
            savedFile.element = itemSavedFile
            return itemSavedFile
        }
}
