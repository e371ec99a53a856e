package com.talvavel.breakmonster

/**
 * Maps an index to contentType of the item there; an out-of-range index throws.
 */
private class TeraBackupChoicesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
