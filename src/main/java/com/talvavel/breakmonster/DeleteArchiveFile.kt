/*
 * Extensions that delete an archive's file; the nullable form skips a null archive.
 */
package com.talvavel.breakmonster

internal fun PlaylistBackup.Archive?.deleteArchiveFile() {
    this?.file?.delete()
}

internal fun PlaylistBackup.Archive.deleteOldArchive() {
    file.delete()
}
