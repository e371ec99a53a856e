/*
 * Tells whether a URL is one of FlacRadioCatalog's URLs, comparing the URLs without their scheme
 * or trailing slashes. The key set is loaded once with double-checked locking and then reused.
 */
package com.talvavel.breakmonster

import android.content.Context

internal object RadioArtworkIdentity {
  @Volatile private var urls: Set<String>? = null

  private fun key(url: String): String =
    url.removePrefix("https://").removePrefix("http://").trimEnd('/')

  fun contains(context: Context, url: String): Boolean {
    val cached = urls ?: synchronized(this) {
      urls ?: FlacRadioCatalog.load(context.applicationContext)
        .map { key(it.url) }
        .toSet()
        .also { urls = it }
    }
    return cached.contains(key(url))
  }
}
