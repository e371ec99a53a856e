/*
 * Wraps a key function of index and item into a function of index alone by fetching the item from
 * the list. An index outside the list throws from the list lookup.
 */
package com.talvavel.breakmonster

class ItemsIndexedKeyLambda(
    private val key: (Int, TalvavelDiscovery.Track) -> Any,
    private val items: List<TalvavelDiscovery.Track>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

private class EntryIndexedKeyLambda(
    private val key: (Int, BreakPlaylistEntry) -> Any,
    private val items: List<BreakPlaylistEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
