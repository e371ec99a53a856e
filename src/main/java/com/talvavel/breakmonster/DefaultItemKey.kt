/*
 * Key function that ignores its item and always returns null.
 */
package com.talvavel.breakmonster

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
