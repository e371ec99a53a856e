/*
 * Queries the device's audio collection for music rows and turns each row into a BreakItem,
 * returning the items together with a JSON text of them. BreakMonsterModel.scanOwnedItems calls
 * scan inside Dispatchers.IO, writes the JSON to media_cache.json and merges the items with its
 * own folders. Each JSON entry holds uri, name and fileName, the same shape saveItemCache writes
 * and loadItemCache reads.
 */
package com.talvavel.breakmonster

import android.app.Application
import android.content.ContentUris
import android.os.SystemClock
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import org.json.JSONArray
import org.json.JSONObject

internal class MediaStoreScanner(private val model: BreakMonsterModel) {

    fun scan(): Pair<List<BreakItem>, String> {
        val startedAt = SystemClock.elapsedRealtime()
        BlackBox.log("MEDIA SCAN IO START")
        val resolver = model.getApplication<Application>().contentResolver
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.TITLE
        )
        val items = mutableListOf<BreakItem>()
        // A failing query is swallowed here, so the scan returns whatever items were gathered
        // before the failure, possibly none.
        runCatching {
            // Only rows flagged as music are asked for, sorted by title ignoring case; a null
            // cursor skips the block and leaves the list empty.
            resolver.query(
                collection,
                projection,
                "${MediaStore.Audio.Media.IS_MUSIC} != 0",
                null,
                "${MediaStore.Audio.Media.TITLE} COLLATE NOCASE ASC"
            )?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                val titleCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                while (cursor.moveToNext()) {
                    // Each item's URI is the collection URI with the row's _ID appended, the
                    // content URI that DocumentFile.fromSingleUri wraps below.
                    val itemUri = ContentUris.withAppendedId(collection, cursor.getLong(idCol))
                    val displayName = cursor.getString(nameCol).orEmpty()
                    // A blank or missing title falls back to the display name without its
                    // extension, e.g. "song.mp3" gives "song".
                    val title = cursor.getString(titleCol)?.takeIf { it.isNotBlank() }
                        ?: displayName.substringBeforeLast('.')
                    // Stored as the item's fileName and used for the name match below; when the
                    // display name is blank, the title stands in.
                    val breakFileName = displayName.ifBlank { title }
                    // A file whose name matches one of these, ignoring case, is left out of the
                    // results.
                    val isWelcomeSong =
                        breakFileName.equals("BRAKE MONSTER WELCOME SONG.mp3", true) ||
                            breakFileName.equals("BRAKE MONSTER WELCOME SONG", true) ||
                            breakFileName.equals("BRAKE MONSTER.mp3", true) ||
                            breakFileName.equals("TALVAVEL - TALVAVEL DAD.bmq", true) ||
                            breakFileName.equals("TALVAVEL - TALVAVEL DAD", true) ||
                            breakFileName.equals("EDEN - TALVAVEL DAD.bmq", true) ||
                            breakFileName.equals("EDEN - TALVAVEL DAD", true)
                    if (isWelcomeSong) continue
                    DocumentFile.fromSingleUri(model.getApplication<Application>(), itemUri)?.let {
                        items += BreakItem(it, title, false, breakFileName)
                    }
                }
            }
        }
        val cache = JSONArray()
        items.forEach { item ->
            cache.put(
                JSONObject()
                    .put("uri", item.file.uri.toString())
                    .put("name", item.name)
                    .put("fileName", item.fileName)
            )
        }
        BlackBox.log("MEDIA SCAN IO END ${SystemClock.elapsedRealtime() - startedAt}ms items=${items.size}")
        return items to cache.toString()
    }
}
