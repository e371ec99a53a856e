/*
 * Deletes a saved file through its URI path and returns a Result.
 */
package com.talvavel.breakmonster

import android.net.Uri
import java.io.File

internal fun deleteSavedYoutubeFile(file: BreakMonsterModel.SavedYoutubeFile) =
    runCatching { File(Uri.parse(file.uri).path.orEmpty()).delete() }
