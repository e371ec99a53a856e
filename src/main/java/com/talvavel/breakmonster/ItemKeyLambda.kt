package com.talvavel.breakmonster

// Maps a list index to the item key produced by the indexed key function.
class ItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An out-of-range index throws before key is called.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
