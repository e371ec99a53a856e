/*
 * Stateless singleton function; any argument it receives always yields null.
 */
package com.talvavel.breakmonster

internal object RadioHubNullLambda2 : (Any?) -> Any? {
    override fun invoke(p1: Any?) = null
}
