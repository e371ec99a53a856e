/*
 * Turns an item key function into an index-based one by looking up items[index].
 */
package com.talvavel.breakmonster

class TeraCloudNativePanel11ItemsKey<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
   override fun invoke(index: Int): Any {
      return key(items.get(index));
   }
}
