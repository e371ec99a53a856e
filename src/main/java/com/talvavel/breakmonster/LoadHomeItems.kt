/*
 * Loads the first discovery page into the home list and its has-more flag. Any failure becomes an
 * error message, and the busy flag is cleared on every exit path.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableState

internal suspend fun loadHomeItems(
    discovery: TalvavelDiscovery,
    homeItems: MutableState<List<TalvavelDiscovery.Track>>,
    homeMore: MutableState<Boolean>,
    homeError: MutableState<String?>,
    homeBusy: MutableState<Boolean>
) {
    try {
        // Each batch passed to the callback is shown immediately; the returned page then replaces
        // it.
        val page = discovery.start("music", true, { batch -> homeItems.value = batch })
        homeItems.value = page.songs
        homeMore.value = page.hasMore
    } catch (e: Exception) {
        homeError.value = "Try SEARCH SONG: ${e.message.orEmpty()}"
    } finally {
        homeBusy.value = false
    }
}
