/*
 * Reads an item's saved text, trimmed, or returns null on any failure.
 */
package com.talvavel.breakmonster

import android.content.ContentResolver
import java.io.File

internal fun BreakMonsterModel.readSavedYoutubeLink(item: BreakItem): String? =
    runCatching {
        // File-scheme URIs are read from disk only when they name a regular file, and other URIs
        // go through the content resolver.
        if (item.file.uri.scheme == ContentResolver.SCHEME_FILE) {
            File(item.file.uri.path.orEmpty()).takeIf { it.isFile }?.readText()?.trim()
        } else {
            application.contentResolver.openInputStream(item.file.uri)
                ?.bufferedReader()
                ?.use { it.readText().trim() }
        }
    }.getOrNull()
