/*
 * Rechecks on the IO dispatcher that the installer's APK file and version match the held asset and
 * verified download. Throws IllegalArgumentException if either is missing or differs.
 */
package com.talvavel.breakmonster

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun TeraUpdateManager.installerCheck(installedApk: File, downloadedVersion: Long) {
    val release = requireNotNull(asset)
    val download = requireNotNull(verified)
    require(downloadedVersion == release.version && download.file == installedApk)
    withContext(Dispatchers.IO) {
        validateDownloaded(download, release)
    }
}
