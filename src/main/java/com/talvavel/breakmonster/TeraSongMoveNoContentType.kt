/*
 * A content-type function that returns null for every item it receives.
 */
package com.talvavel.breakmonster

private object TeraSongMoveNoContentType : (Any?) -> Nothing? {
override fun invoke(item: Any?): Nothing? = null
}
