package com.talvavel.breakmonster

/** Key function for indexed list items: passes each index and its item to [key]. */
class IndexedKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Looked up at call time: index must be below items.size, else List.get throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
