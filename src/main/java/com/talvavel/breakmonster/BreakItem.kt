package com.talvavel.breakmonster

import androidx.documentfile.provider.DocumentFile

/**
 * A song of the local library: an audio file, or a .yt/.bmq reference to one YouTube video
 * ([isYoutube]). [fileName] is the name searched and sorted by; [extension] is its lower-case
 * ending.
 */
data class BreakItem(
    val file: DocumentFile,
    val name: String,
    val isYoutube: Boolean,
    val fileName: String = file.name ?: name
) {
    val extension: String get() = fileName.substringAfterLast('.', "").lowercase()
}
