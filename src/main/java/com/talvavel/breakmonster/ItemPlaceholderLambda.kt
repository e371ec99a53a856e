package com.talvavel.breakmonster

// Default content type: reads the item at the index and yields no content type.
class ItemPlaceholderLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read throws IndexOutOfBoundsException for an out-of-range index, even though its
        // value is discarded.
        items[index]
        return null
    }
}
