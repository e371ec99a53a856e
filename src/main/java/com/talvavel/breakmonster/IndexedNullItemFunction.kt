package com.talvavel.breakmonster

/** Content type function for indexed list items; reads the item and always returns null. */
class IndexedNullItemFunction(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Every index maps to null; an index outside items still throws from the read.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
