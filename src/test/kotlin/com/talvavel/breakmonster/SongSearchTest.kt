/*
 * Checks that a failed SongSearchAction leaves earlier results alone. The test seeds one shown
 * track and points StreamingService.baseUrl at a local address. It then runs a search for
 * "morning" inside runBlocking. Afterwards the results are unchanged, busy is false again, an
 * error text is set, and revision is still 1.
 */
package com.talvavel.breakmonster

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.schabi.newpipe.extractor.StreamingService

@RunWith(RobolectricTestRunner::class)
class SongSearchTest {
    @Test
    fun aFailedSearchKeepsTheResultsAndShowsItsError() {
        val busy = mutableStateOf(false)
        val error = mutableStateOf("")
        val shown = listOf(TalvavelDiscovery.Track("id1", "Night Drive", "https://www.youtube.com/watch?v=id1"))
        val results = mutableStateOf(shown)
        // Revision starts at 1, so an unchanged value shows that the failed search did not bump
        // it.
        val revision = mutableIntStateOf(1)
        val discovery = TalvavelDiscovery(ApplicationProvider.getApplicationContext<Context>())
        // No search service answers here (the HOME page test covers a search that finds songs).
        StreamingService.baseUrl = "https://127.0.0.1:9"
        runBlocking { SongSearchAction(this, busy, error, discovery, results, revision)("morning") }
        assertEquals(shown, results.value)
        assertTrue(!busy.value && error.value.isNotEmpty() && revision.intValue == 1)
    }
}
