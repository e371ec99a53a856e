package com.talvavel.breakmonster

import kotlin.jvm.internal.Lambda

/**
 * Maps any value to null, so every item gets a null result.
 */
internal object RadioHubNullLambda2 : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(p1: Any?) = null
}
