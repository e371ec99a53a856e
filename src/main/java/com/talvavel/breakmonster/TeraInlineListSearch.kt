package com.talvavel.breakmonster

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Inline search state for one list. A null query means the search field
 * is hidden.
 */
class TeraInlineListSearch {
    /**
     * Null means hidden, and "" means open with empty text.
     */
    var query: String? by mutableStateOf<String?>(null)
        private set

    val isOpen get() = query != null

    /**
     * Opening clears any existing text, even when already open.
     */
    fun open() { query = "" }
    /**
     * Ignored while closed, so a late edit cannot reopen the field.
     */
    fun update(value: String) { if (query != null) query = value }
    fun close() { query = null }
}
