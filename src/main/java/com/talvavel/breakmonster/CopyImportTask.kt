/*
 * Imports one content URI by copying it into the model's folders, returning true only when the
 * copy lands and false on rejection or any exception. Playable and sidecar extensions go to
 * brakeMonsterDir, and "yt" and "bmq" text goes to ytDownloadsDir. The choice string settles name
 * clashes before any bytes are read.
 */
package com.talvavel.breakmonster

import android.app.Application
import android.net.Uri
import java.io.File

class CopyImportTask(
    private val model: BreakMonsterModel,
    private val uri: Uri,
    private val choice: String
) {
    fun copyImport(): Boolean {
        val application = model.getApplication<Application>()
        return runCatching {
            model.brakeMonsterDir.mkdirs()
            model.ytDownloadsDir.mkdirs()
            val name = (model.sanitizeFileName(model.importName(uri)).ifBlank { "Imported media" })
            // Takes the text after the last dot, lowercased, so "Song.MP3" gives "mp3" and a name
            // with no dot gives an empty extension.
            val ext = name.substringAfterLast('.', "").lowercase()
            if (ext !in localPlayableExtensions && ext !in importSidecarExtensions && ext !in setOf("yt", "bmq")) return false
            val dir = if (ext in setOf("yt", "bmq")) model.ytDownloadsDir else model.brakeMonsterDir
            // A "yt" import is stored under the bmq extension, so "list.yt" becomes "list.bmq".
            val outName = if (ext == "yt") name.substringBeforeLast('.') + ".bmq" else name
            val existing = dir.listFiles().orEmpty().firstOrNull { it.name.equals(outName, ignoreCase = true) }
            // On a name clash, "replace" overwrites and "keep" picks the first free "name (n).ext"; anything else aborts.
            var target = if (existing == null) File(dir, outName) else when (choice) {
                "replace" -> existing
                "keep" -> {
                    // With no dot, the whole name is the base and the suffix stays empty.
                    val base = outName.substringBeforeLast('.', outName)
                    val suffix = outName.substringAfterLast('.', "").let { if (it.isBlank()) "" else ".$it" }
                    var count = 2
                    var candidate: File
                    // The folder is listed again on each try, so if "a.mp3" and "a (2).mp3" exist,
                    // the result is "a (3).mp3".
                    do { candidate = File(dir, "$base ($count)$suffix"); count += 1 } while (dir.listFiles().orEmpty().any { it.name.equals(candidate.name, ignoreCase = true) })
                    candidate
                }
                else -> return false
            }
            if (ext in setOf("yt", "bmq")) {
                val text = application.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } ?: return false
                // Text longer than 8192 characters is rejected before anything is written.
                if (text.length > 8192) return false
                BmqCodec.atomicWrite(target, BmqCodec.convertToDevice(text))
            } else {
                application.contentResolver.openInputStream(uri)?.use { input ->
                    val temp = File.createTempFile("import", ".part", dir)
                    try {
                        temp.outputStream().use { output -> input.copyTo(output) }
                        if (!temp.renameTo(target)) return false
                    } finally {
                        // This runs after a successful rename as well, when the temp path no
                        // longer names a file.
                        temp.delete()
                    }
                } ?: return false
            }
            // Any exception thrown above is turned into false by getOrElse.
            true
        }.getOrElse { false }
    }
}
