/*
 * Persists each link into the given playlist, one at a time, wrapping each attempt in a Result so
 * that a failure does not stop the rest; results keep input order.
 */
package com.talvavel.breakmonster

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveYoutubeLinks(
    links: List<Pair<String, String>>,
    model: BreakMonsterModel,
    playlistIndex: Int,
    onProgress: (Int, Int) -> Unit,
): ArrayList<Result<Triple<String, String, String>>> {
    val results = ArrayList<Result<Triple<String, String, String>>>(links.size)
    var succeeded = 0
    links.forEachIndexed { index, (uri, name) ->
        val result = runCatching {
            val (fileName, youtubeUrl) = model.persistYoutubePlaylistFile(playlistIndex, uri, name)
            Triple(
                fileName,
                youtubeUrl,
                BreakMonsterModel.extractYoutubeVideoId(name).orEmpty(),
            )
        }
        results += result
        if (result.isSuccess) {
            succeeded += 1
        }
        // Progress is reported every 8 links and after the last one.
        if ((index + 1) % 8 == 0 || index == links.lastIndex) {
            // Callbacks run on the main dispatcher; with 20 links they fire after links 8, 16 and
            // 20.
            withContext(Dispatchers.Main.immediate) {
                onProgress(succeeded, links.size)
            }
        }
    }
    return results
}
