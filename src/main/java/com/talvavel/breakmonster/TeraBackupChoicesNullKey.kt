package com.talvavel.breakmonster

/**
 * Key function that returns null for every item, whatever it is.
 */
private object TeraBackupChoicesNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
