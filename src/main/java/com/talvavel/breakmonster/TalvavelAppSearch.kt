package com.talvavel.breakmonster

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * SEARCH SONG: a YouTube search for [query] through [songDiscovery]. The found songs replace
 * [searchResults] and [searchRevision] moves on, so a removal staged in the old results no longer
 * matches; a failure leaves the results and shows its message in [searchError].
 */
internal fun performSongSearch(
    scope: CoroutineScope,
    searchBusy: MutableState<Boolean>,
    searchError: MutableState<String>,
    songDiscovery: TalvavelDiscovery,
    searchResults: MutableState<List<TalvavelDiscovery.Track>>,
    searchRevision: MutableIntState,
    query: String,
) {
    if (query.isBlank()) return
    searchBusy.value = true
    searchError.value = ""
    scope.launch {
        try {
            searchResults.value = songDiscovery.start(query, false).songs
            searchRevision.intValue += 1
        } catch (e: Exception) {
            searchError.value = e.message ?: e.javaClass.simpleName
        } finally {
            searchBusy.value = false
        }
    }
}
