/*
 * Singleton key function that returns null for every input.
 */
package com.talvavel.breakmonster

internal object NullItemKey : (Any?) -> Nothing?
{
    override fun invoke(input:Any?): Nothing? = null
}
