/*
 * Turns discovery tracks into YouTube watch links and playable queue items, putting the chosen
 * track first in its list.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

object TeraDiscoveryPlayback {
    private val validId = Regex("[A-Za-z0-9_-]{11}")

    fun url(id: String): String {
        require(validId.matches(id)) { "Invalid song ID" }
        return "https://www.youtube.com/watch?v=" + id
    }

    fun selectedFirst(candidates: List<TalvavelDiscovery.Track>, selected: TalvavelDiscovery.Track): List<TalvavelDiscovery.Track> {
        // Called only to validate the selected ID, which throws before any list is built.
        url(selected.id)
        val unique = (candidates + selected).filter { validId.matches(it.id) }.distinctBy { it.id }
        val at = unique.indexOfFirst { it.id == selected.id }
        // Example: unique [A,B,S,C] with S at index 2 rotates to [S,C,A,B], so the tracks after S
        // play before the ones that came before it.
        val rotated = unique.drop(at) + unique.take(at)
        return listOf(selected) + rotated.drop(1)
    }

    fun item(context: Context, track: TalvavelDiscovery.Track): BreakItem = BreakItem(
        checkNotNull(DocumentFile.fromSingleUri(context, Uri.parse(url(track.id)))),
        track.title,
        true,
        track.id + ".bmq"
    )
}
