package com.talvavel.breakmonster

// Maps a list index to the key of the item at that index.
internal class ItemKeyLookup(
    private val key:(Any?)->Any,
    private val items:List<Any?>,
) : (Int) -> Any
{
    // Throws IndexOutOfBoundsException unless index is in 0 until items.size; key must return
    // non-null.
    override fun invoke(index:Int):Any = key(items[index])
}
