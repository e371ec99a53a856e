/*
 * A one-argument callback that takes a query string and forwards it to performSongSearch. It also
 * passes a coroutine scope, a TalvavelDiscovery instance and four search state holders.
 */
package com.talvavel.breakmonster

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SongSearchAction(
    private val scope: CoroutineScope,
    private val searchBusy: MutableState<Boolean>,
    private val searchError: MutableState<String>,
    private val songDiscovery: TalvavelDiscovery,
    private val searchResults: MutableState<List<TalvavelDiscovery.Track>>,
    private val searchRevision: MutableIntState,
) : (String) -> Unit {
    /**
     * The query goes last, after the captured values, which matches performSongSearch's parameter
     * order.
     */
    override fun invoke(query: String) = performSongSearch(
        scope,
        searchBusy,
        searchError,
        songDiscovery,
        searchResults,
        searchRevision,
        query,
    )
}
