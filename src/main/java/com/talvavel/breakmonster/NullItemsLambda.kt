/*
 * Ignores its item and always returns null.
 */
package com.talvavel.breakmonster

private object NullItemsLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
