/*
 * Pairs a key with a display name for one library entry.
 */
package com.talvavel.breakmonster

data class TeraLibraryItem(val key: String, val name: String)
