/*
 * Deletes an item through the content resolver when its URI authority is "media" and needs one or
 * more rows removed for success, otherwise deletes the file directly. Exceptions yield false.
 */
package com.talvavel.breakmonster

import android.app.Application

class DeleteItemTask(
    private val item: BreakItem,
    private val model: BreakMonsterModel
) {
    fun delete(): Boolean {
        return runCatching {
            if (item.file.uri.authority == "media") model.getApplication<Application>().contentResolver.delete(item.file.uri, null, null) > 0 else item.file.delete()
        }.getOrElse { false }
    }
}
