/*
 * Returns the key computed for the item at an index.
 */
package com.talvavel.breakmonster

internal class RadioHubKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
