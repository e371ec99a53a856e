/*
 * Renames an item to a new base name while keeping its old extension, and returns false if the
 * rename fails or throws.
 */
package com.talvavel.breakmonster

import android.net.Uri
import android.provider.DocumentsContract

internal suspend fun BreakMonsterModel.attemptRename(item: BreakItem, clean: String, sourceUri: Uri) = runCatching {
    val extension = item.file.name.orEmpty().substringAfterLast('.', "")
    // For example, "song.mp3" with clean "intro" gives "intro.mp3", and a name with no dot gets
    // just clean.
    val target = if (extension.isBlank()) clean else "$clean.$extension"
    if (DocumentsContract.isTreeUri(sourceUri)) {
        DocumentsContract.renameDocument(application.contentResolver, sourceUri, target) != null
    } else {
        item.file.renameTo(target)
    }
}.getOrDefault(false)
