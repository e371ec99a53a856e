package com.talvavel.breakmonster

class ItemsIndexedKeyLambda(
    private val key: (Int, TalvavelDiscovery.Track) -> Any,
    private val items: List<TalvavelDiscovery.Track>
) : (Int) -> Any {
    /**
     * An index outside items throws before key is called.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
