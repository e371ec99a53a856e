/*
 * A content-type function that returns null for any item.
 */
package com.talvavel.breakmonster

internal object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
