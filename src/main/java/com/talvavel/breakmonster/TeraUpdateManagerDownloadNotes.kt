/*
 * Reads the release notes for the chosen version from the verified APK file.
 */
package com.talvavel.breakmonster

internal suspend fun TeraUpdateManager.notesFor(
    downloaded: TeraUpdateManager.VerifiedApk,
    chosen: TeraUpdateManager.Asset
): List<TeraReleaseNote> = readVerifiedNotes(downloaded.file, chosen.version)
