/*
 * Draws the footer of a lazy list of discovered songs. It shows a load-more button when more pages
 * remain and no load is running, and a retry button when discovery failed and the combined list is
 * empty. All paging state lives in MutableState objects that the caller passes in, so writes made
 * here recompose whoever else reads them. Both buttons set busy before launching their coroutine.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HomeFooterItem(
    private val scope: CoroutineScope,
    private val homeDiscovery: TalvavelDiscovery,
    private val combinedHome: List<TalvavelDiscovery.Track>,
    private val homeMoreState: MutableState<Boolean>,
    private val homeBusyState: MutableState<Boolean>,
    private val homeItemsState: MutableState<List<TalvavelDiscovery.Track>>,
    private val homeErrorState: MutableState<String?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        var moreHome by homeMoreState
        var homeBusy by homeBusyState
        var homeItems by homeItemsState
        var homeError by homeErrorState
        if (moreHome && !homeBusy) {
            // The remembered lambda reads and writes through the delegated MutableState objects,
            // so it sees current values even though it is recreated only when the scope or
            // discovery changes.
            val loadMoreHome: () -> Unit = remember(scope, homeDiscovery) {
                {
                    // Busy is set before launching so that the next recomposition fails the check
                    // above and removes the button, which blocks a second tap while a load runs.
                    homeBusy = true
                    // The next page joins the list; a song listed already stays once.
                    scope.launch { loadMoreHomeItems(homeDiscovery, homeItemsState, homeMoreState, homeErrorState, homeBusyState) }
                }
            }
            TeraTextButton(
                label = "LOAD MORE SONGS",
                onClick = loadMoreHome,
                modifier = Modifier.fillMaxWidth()
            )
        }
        val currentHomeError = homeError
        // The combinedHome list is fixed when this item is built, so the retry button appears only
        // if that snapshot was empty.
        if (currentHomeError != null && combinedHome.isEmpty()) {
            val retryHome: () -> Unit = remember(scope, homeDiscovery) {
                {
                    homeBusy = true
                    // Clearing the error removes this retry button on the next recomposition until
                    // a new failure sets it again.
                    homeError = null
                    scope.launch {
                        // Retry fetches page 1 and replaces homeItems instead of appending to
                        // them.
                        homeDiscovery.discover(1)
                            .onSuccess {
                                homeItems = it.songs
                                moreHome = it.hasMore
                                homeError = null
                            }
                            .onFailure {
                                homeError = it.message ?: "Talvavel discovery failed."
                            }
                        // This runs after whichever handler fired, so busy is cleared on success
                        // and on failure alike.
                        homeBusy = false
                    }
                }
            }
            TeraTextButton("RETRY DISCOVERY", retryHome, Modifier.fillMaxWidth())
        }
    }
}
