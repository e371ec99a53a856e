/*
 * Turns an item content-type function into an index-based one by looking up items[index].
 */
package com.talvavel.breakmonster

class TeraCloudNativePanel11ItemsContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
   override fun invoke(index: Int): Any? {
      return contentType.invoke(items.get(index));
   }
}
