/*
 * Forwards to downloadAndVerify and returns the verified APK for the chosen asset.
 */
package com.talvavel.breakmonster

internal suspend fun TeraUpdateManager.downloadedApk(chosen: TeraUpdateManager.Asset): TeraUpdateManager.VerifiedApk =
    downloadAndVerify(chosen)
