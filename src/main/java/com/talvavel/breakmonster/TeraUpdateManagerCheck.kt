/*
 * Runs one update check. It fetches release metadata on the IO dispatcher, then sets
 * TeraUpdateManager's shared popup, notice, asset and verified fields. Manual checks report every
 * outcome. Background checks stay silent unless a CHECKING popup is already showing.
 */
package com.talvavel.breakmonster

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TeraUpdateManager.runCheck(manual: Boolean) {
    if (manual) {
        popup = TeraUpdatePopupState.CHECKING
        notice = ""
    }
    try {
        val fetched = withContext(Dispatchers.IO) { fetchAsset() }
        // Leaves all state alone while a download, install check or installer session is active,
        // so this result cannot overwrite their progress.
        if (downloadJob?.isActive == true || installCheck?.isActive == true || installer.inProgress) {
            return
        }
        val showProgress = manual || popup == TeraUpdatePopupState.CHECKING
        prefs.edit().putLong("last_successful_check", System.currentTimeMillis()).apply()
        val newer = fetched.version > installedVersion()
        if (!newer) {
            asset = null
            verified = null
            if (showProgress) {
                notice = "TERAPHON is up to date."
                popup = TeraUpdatePopupState.CURRENT
            } else if (popup == TeraUpdatePopupState.AVAILABLE || popup == TeraUpdatePopupState.READY) {
                popup = TeraUpdatePopupState.NONE
            }
            return
        }
        // A matching etag and size mean the held verified APK still fits this release, so it is
        // reused without another download.
        if (verified != null && asset?.etag == fetched.etag && asset?.size == fetched.size) {
            if (showProgress) {
                notice = "Official APK verified. Android will ask you to confirm installation."
                popup = TeraUpdatePopupState.READY
            }
            return
        }
        asset = fetched
        verified = null
        // A background check stays hidden if the user postponed this exact etag and that deadline
        // has not passed. The default of 0 counts as expired.
        if (!showProgress && prefs.getString("postponed_etag", "") == fetched.etag && System.currentTimeMillis() < prefs.getLong("postponed_until", 0)) {
            popup = TeraUpdatePopupState.NONE
            return
        }
        notice = "A newer TERAPHON version is available. Download it to verify the APK before installing."
        popup = TeraUpdatePopupState.AVAILABLE
    } catch (cancelled: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as a failed check.
        throw cancelled
    } catch (_: Exception) {
        if (manual || popup == TeraUpdatePopupState.CHECKING) {
            popup = TeraUpdatePopupState.ERROR
            notice = "Could not check TERAPHON updates. Check your connection and try again."
        }
    }
}
