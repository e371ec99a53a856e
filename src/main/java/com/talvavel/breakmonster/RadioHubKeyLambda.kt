package com.talvavel.breakmonster

import kotlin.jvm.internal.Lambda

internal class RadioHubKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Passes items[index] to key; an index outside items throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
