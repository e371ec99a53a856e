package com.talvavel.breakmonster

private class ItemsIndexedKeyLambda(
    private val key: (Int, BreakPlaylistEntry) -> Any,
    private val items: List<BreakPlaylistEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Throws IndexOutOfBoundsException when index falls outside items.
        return key(index, items[index])
    }
}
