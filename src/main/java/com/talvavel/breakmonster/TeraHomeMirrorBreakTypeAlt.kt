package com.talvavel.breakmonster

/**
 * The lookup still throws for an index outside items, as the key does.
 */
internal class TeraHomeMirrorBreakTypeAlt(private val items: List<BreakItem>) : (Int) -> Any? {
    // Every row shares the same (null) content type; only the index lookup happens.
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
