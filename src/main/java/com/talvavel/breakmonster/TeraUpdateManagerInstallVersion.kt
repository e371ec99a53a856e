/*
 * Returns the Long that validateDownloaded produces for this download and release.
 */
package com.talvavel.breakmonster

internal suspend fun TeraUpdateManager.installVersion(
    download: TeraUpdateManager.VerifiedApk,
    release: TeraUpdateManager.Asset
): Long = validateDownloaded(download, release)
