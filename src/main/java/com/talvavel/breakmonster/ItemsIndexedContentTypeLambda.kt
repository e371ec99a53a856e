package com.talvavel.breakmonster

/**
 * Every index maps to null, so all items share one type.
 */
class ItemsIndexedContentTypeLambda(private val items: List<TalvavelDiscovery.Track>) : (Int) -> Any? {
    // The item is read only for its bounds check; every entry has no content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
