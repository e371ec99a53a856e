/*
 * Fetches the next discovery page and appends it to the home list, dropping tracks whose id is
 * already present. It then updates the has-more flag. A failure becomes an error message instead,
 * and the busy flag is cleared on every exit path.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableState

internal suspend fun loadMoreHomeItems(
    discovery: TalvavelDiscovery,
    homeItems: MutableState<List<TalvavelDiscovery.Track>>,
    homeMore: MutableState<Boolean>,
    homeError: MutableState<String?>,
    homeBusy: MutableState<Boolean>
) {
    try {
        val page = discovery.more()
        // Keeps the first occurrence of each track id
        val merged = (homeItems.value + page.songs).distinctBy { it.id }
        homeItems.value = merged
        homeMore.value = page.hasMore
    } catch (e: Exception) {
        homeError.value = "Cannot load more: ${e.message.orEmpty()}"
    } finally {
        homeBusy.value = false
    }
}
