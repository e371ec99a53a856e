/*
 * Content-type function that returns null for any item, whatever it is.
 */
package com.talvavel.breakmonster

object TeraCloudNativePanel11ItemsDefault1 : Function1<Any?, Nothing?> {
   override fun invoke(item: Any?): Nothing? {
      return null
   }
}
