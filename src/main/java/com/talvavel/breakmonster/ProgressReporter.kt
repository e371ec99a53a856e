/*
 * Sends the stored count and the link list's size to the callback on each report call.
 */
package com.talvavel.breakmonster

class ProgressReporter(
    private val onProgress: (Int, Int) -> Unit,
    private val count: Int,
    private val links: List<Pair<String, String>>
) {
    fun report() {
        onProgress(count, links.size)
    }
}
