/*
 * Passes a downloaded file to PlaylistBackup.inspectArchive and returns the resulting archive.
 */
package com.talvavel.breakmonster

import java.io.File

/**
 * A null download throws NullPointerException before inspection starts.
 */
suspend fun archiveDownload(download: File?): PlaylistBackup.Archive = PlaylistBackup.inspectArchive(download!!)
