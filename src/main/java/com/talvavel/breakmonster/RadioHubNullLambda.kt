/*
 * Shared function object that ignores its item and returns null.
 */
package com.talvavel.breakmonster

internal object RadioHubNullLambda : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
