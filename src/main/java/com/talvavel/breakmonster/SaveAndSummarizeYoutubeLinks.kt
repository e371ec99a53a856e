/*
 * Saves shared YouTube links on the IO dispatcher, then hands the successful entries and the
 * failure count to onSaved and reports its two counts through onComplete.
 */
package com.talvavel.breakmonster

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BreakMonsterModel.saveAndSummarizeYoutubeLinks(
    onSaved: suspend (List<Triple<String, String, String>>, Int) -> Pair<Int, Int>,
    onComplete: (Int, Int) -> Unit,
    links: List<Pair<String, String>>,
    playlistIndex: Int,
    onProgress: (Int, Int) -> Unit,
) {
    val results = withContext(Dispatchers.IO) {
        saveYoutubeLinks(
            links = links,
            model = this@saveAndSummarizeYoutubeLinks,
            playlistIndex = playlistIndex,
            onProgress = onProgress,
        )
    }
    val saved = results.mapNotNull { it.getOrNull() }
    val failed = results.size - saved.size
    // If onSaved throws, every link counts as failed: zero saved and results.size failed, while
    // cancellation still propagates.
    val db = try { onSaved(saved, failed) } catch (e: CancellationException) { throw e } catch (t: Throwable) { Pair(0, results.size) }
    refreshSerial += 1
    onComplete(db.first, db.second)
}
