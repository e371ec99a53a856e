/*
 * Turns each index into the content type computed afresh for items[index].
 */
package com.talvavel.breakmonster

internal class RadioHubContentTypeLambda2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
