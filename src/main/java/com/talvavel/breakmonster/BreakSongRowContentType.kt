package com.talvavel.breakmonster

private class BreakSongRowContentType(
    private val items: List<BreakItem>,
) : (Int) -> Any? {
    // All rows share the default content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an index outside items, like the key lookup.
        items[index]
        return null
    }
}
