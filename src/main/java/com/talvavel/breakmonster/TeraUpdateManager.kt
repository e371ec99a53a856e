/*
 * Checks one remote APK for a newer version of this app, downloads and verifies it, and passes it
 * to an install session, while holding the Compose state behind the update popup. A HEAD request
 * fixes the file's ETag and size. Ranged GETs pinned to that ETag then read the version and
 * release notes without a full download, and the probed version is cached in shared preferences. A
 * download is checked against the installed app's package name, version, minimum SDK and signers,
 * and its SHA-256 is kept so the file can be checked again before installing. All work runs in one
 * main-thread scope, and close() cancels it.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.DataInputStream
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.zip.ZipFile
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.talvavel.breakmonster.runCheck as runFullCheck

class TeraUpdateManager(private val activity: ComponentActivity) {
    internal val prefs = activity.getSharedPreferences("teraphon_updates_v1", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed child, such as a check, from cancelling the periodic loop or
     * other jobs. Main dispatch lets the Compose state be written directly, with network and file
     * work moved to Dispatchers.IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var activeCheck: Job? = null
    internal var downloadJob: Job? = null
    internal var installCheck: Job? = null
    /**
     * Set when install() sends the user to the unknown-sources settings screen, so that onResume
     * can retry the install once permission has been granted.
     */
    private var waitingForInstallPermission = false
    private var localNotes by mutableStateOf<List<TeraReleaseNote>>(emptyList())
    internal var asset by mutableStateOf<Asset?>(null)
    /**
     * Set only after a download succeeds. install() needs it, and runCheck keeps the READY state
     * while it matches the same ETag.
     */
    internal var verified: VerifiedApk? = null
    /**
     * Kept as a Lazy object so that close() can ask isInitialized() and avoid creating a session
     * only to close it.
     */
    private val installerLazy = lazy {
        UpdateInstallSession(
            activity = activity,
            scope = scope,
            idle = { !BreakPlaybackService.snapshot.playing },
            installed = { candidate -> installedVersion() >= candidate },
            validate = { file, version -> installerCheck(file, version) },
            status = { notice = it },
            finished = { result ->
                when (result) {
                    // Only success closes the popup. A user abort or any other failure returns to
                    // READY so the same verified file can be offered again.
                    PackageInstaller.STATUS_SUCCESS -> {
                        popup = TeraUpdatePopupState.NONE
                        notice = "Android reported a successful installation."
                    }
                    PackageInstaller.STATUS_FAILURE_ABORTED -> {
                        popup = TeraUpdatePopupState.READY
                        notice = "Installation was canceled. No changes were made."
                    }
                    else -> {
                        popup = TeraUpdatePopupState.READY
                        notice = "Android did not install the update. You can try again."
                    }
                }
            }
        )
    }
    internal val installer by installerLazy
    /**
     * Drives which popup the UI shows. Outside this class it can be read but not set.
     */
    var popup by mutableStateOf(TeraUpdatePopupState.NONE); internal set
    var progress by mutableStateOf(0); private set
    var notice by mutableStateOf(""); internal set
    val installedNotes: List<TeraReleaseNote> get() = localNotes
    val installedVersionLabel: String get() = TeraReleaseHistory.label(installedVersion())
    val availableNotes: List<TeraReleaseNote> get() = asset?.notes ?: emptyList()
    val availableVersionLabel: String
        get() = asset?.let { "${TeraReleaseHistory.label(installedVersion())} → ${TeraReleaseHistory.label(it.version)}" } ?: ""

    init {
        prepareInstalledNotes()
        scope.launch {
            while (isActive) {
                // Waits before the first check, so startup makes no request from this loop.
                // check(manual = false) then also skips if the last successful check was too
                // recent.
                delay(CHECK_MILLIS)
                check(manual = false)
            }
        }
    }

    private fun prepareInstalledNotes() {
        val current = installedVersion()
        val previous = prefs.getLong(KEY_INSTALLED_NOTES_VERSION, 0L)
        // Notes are shown only once per version. A stored value equal to or above the current code
        // means they were already seen or there was nothing to show.
        if (previous >= current) return
        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // A fresh install has nothing to announce.
        if (previous == 0L && packageInfo.firstInstallTime == packageInfo.lastUpdateTime) {
            prefs.edit().putLong(KEY_INSTALLED_NOTES_VERSION, current).apply()
            return
        }
        // If the bundled notes can't be read, nothing is recorded, so the next launch tries again.
        val parsed = try {
            activity.assets.open("update_notes.json").use { stream ->
                TeraReleaseHistory.parse(stream.readBytes(), previous, current)
            }
        } catch (error: Exception) {
            Log.w("TeraUpdate", "Installed release notes unreadable", error)
            return
        }
        localNotes = parsed
        // With notes, the seen version is written only when dismiss() closes the popup. With no
        // notes, it is recorded at once.
        if (parsed.isNotEmpty()) popup = TeraUpdatePopupState.INSTALLED_NOTES
        else prefs.edit().putLong(KEY_INSTALLED_NOTES_VERSION, current).apply()
    }

    fun onResume() {
        // The user may have granted install permission in Settings while away, so the pending
        // install resumes here without another tap.
        if (waitingForInstallPermission && activity.packageManager.canRequestPackageInstalls()) {
            waitingForInstallPermission = false
            install()
        }
        installer.onResumed()
        scope.launch {
            // After each resume a delayed automatic check runs. It is still subject to the
            // CHECK_MILLIS throttle inside check().
            delay(6000)
            check(manual = false)
        }
    }

    fun check(manual: Boolean) {
        // Automatic checks never replace the installed-notes popup. A manual check first dismisses
        // it, which also marks those notes as seen.
        if (popup == TeraUpdatePopupState.INSTALLED_NOTES) {
            if (!manual) return
            dismiss()
        }
        if (downloadJob?.isActive == true) return
        if (installCheck?.isActive == true || installer.inProgress) return
        val now = System.currentTimeMillis()
        if (!manual) {
            val elapsed = now - prefs.getLong(KEY_LAST_CHECK, 0L)
            // Skips when the last success was less than 30 minutes ago. For example, 10 minutes
            // elapsed gives 600000, which is inside the range, so it returns. A negative elapsed
            // value, from a clock set backwards, falls outside the range and allows the check.
            if (elapsed in 0 until CHECK_MILLIS) return
        }
        if (activeCheck?.isActive == true) {
            // A second manual request while a check is running only brings up the CHECKING popup.
            if (manual) { popup = TeraUpdatePopupState.CHECKING; notice = "" }
            return
        }
        activeCheck = scope.launch { runFullCheck(manual) }
    }

    private suspend fun runCheck(manual: Boolean) {
        if (manual) { popup = TeraUpdatePopupState.CHECKING; notice = "" }
        try {
            val remote = withContext(Dispatchers.IO) { fetchAsset() }
            // The timestamp is stored only after a fetch succeeds, so failures leave the next
            // automatic check free to retry.
            prefs.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
            if (remote.version > installedVersion()) {
                // The update counts as postponed only for the same ETag and until the snooze time
                // stored by dismiss(). A new remote file clears the snooze in effect.
                val postponed = prefs.getString(KEY_POSTPONED_ETAG, null) == remote.etag &&
                    System.currentTimeMillis() < prefs.getLong(KEY_POSTPONED_UNTIL, 0L)
                // A verified download of the same remote file keeps its ready state and asset.
                if (popup == TeraUpdatePopupState.READY && verified != null && asset?.etag == remote.etag) return
                asset = remote
                // A manual check always shows the popup. An automatic one stays quiet while
                // postponed but still updates asset.
                if (manual || !postponed) popup = TeraUpdatePopupState.AVAILABLE
            } else {
                asset = null
                // When nothing is newer, a checking or available popup is closed. READY, ERROR or
                // notes popups are left as they are.
                if (popup in setOf(TeraUpdatePopupState.CHECKING, TeraUpdatePopupState.AVAILABLE)) popup = TeraUpdatePopupState.NONE
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine ends as cancelled instead of showing an
            // error.
            throw error
        } catch (error: Exception) {
            // Automatic checks fail silently. Only a manual check reports the error.
            if (manual) { popup = TeraUpdatePopupState.ERROR; notice = "" }
        }
    }

    fun download() {
        val update = asset ?: return
        if (downloadJob?.isActive == true) return
        if (installCheck?.isActive == true || installer.inProgress) return
        downloadJob = scope.launch {
            progress = 0
            notice = "Downloading and verifying official TERAPHON.APK…"
            // The job guard above runs synchronously in download(), so a second tap can't start a
            // parallel download.
            popup = TeraUpdatePopupState.DOWNLOADING
            try {
                val downloaded = withContext(Dispatchers.IO) { downloadedApk(update) }
                verified = downloaded
                if (update.notes.isEmpty()) {
                    val verifiedNotes = withContext(Dispatchers.IO) { notesFor(downloaded, update) }
                    // If the remote probe gave no notes, notes read from the verified download
                    // replace them by copying the asset.
                    if (verifiedNotes.isNotEmpty()) asset = update.copy(notes = verifiedNotes)
                }
                popup = TeraUpdatePopupState.READY
                notice = "Official APK verified. Android will ask you to confirm installation."
                // Once a download is verified, any snooze on the update is cleared.
                prefs.edit().remove(KEY_POSTPONED_ETAG).remove(KEY_POSTPONED_UNTIL).apply()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                popup = TeraUpdatePopupState.ERROR
                // The exception message is matched against the require messages thrown in
                // archiveVersion, so changing those strings changes which text the user sees.
                notice = when (error.message) {
                    "already_current" -> "This device already has the same or a newer TERAPHON version."
                    "signer_mismatch" -> "Update blocked: the APK does not have the same signing key."
                    else -> "Update download or verification failed. Nothing was installed."
                }
            }
        }
    }

    fun install() {
        val apk = verified ?: return
        if (installCheck?.isActive == true || installer.inProgress) return
        // Install is refused during playback, and the popup stays READY so the user can retry
        // after stopping.
        if (BreakPlaybackService.snapshot.playing) {
            popup = TeraUpdatePopupState.READY
            notice = "Stop playback before installation. Your playlists remain saved."
            return
        }
        if (!activity.packageManager.canRequestPackageInstalls()) {
            waitingForInstallPermission = true
            notice = "Allow TERAPHON to install app updates in Android Settings, then return."
            // Some devices may have no screen for this settings action. startActivity then throws,
            // and a plain text hint is shown instead.
            val opened = runCatching {
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
                )
            }.isSuccess
            if (!opened) notice = "Please allow app updates in Android Settings."
            return
        }
        installCheck = scope.launch {
            try {
                // requireNotNull throws if asset was cleared since the download. This is caught
                // below and reported as a verification failure.
                val version = withContext(Dispatchers.IO) { installVersion(apk, requireNotNull(asset)) }
                installer.begin(apk.file, version)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                popup = TeraUpdatePopupState.ERROR
                notice = "The downloaded update could not be verified. Nothing was installed."
            }
        }
    }

    fun dismiss() {
        if (popup == TeraUpdatePopupState.INSTALLED_NOTES) {
            prefs.edit().putLong(KEY_INSTALLED_NOTES_VERSION, installedVersion()).apply()
            localNotes = emptyList()
            popup = TeraUpdatePopupState.NONE
            return
        }
        if (popup == TeraUpdatePopupState.AVAILABLE) {
            // Dismissing an available update snoozes that exact ETag for 24 hours of automatic
            // checks.
            asset?.let {
                prefs.edit()
                    .putString(KEY_POSTPONED_ETAG, it.etag)
                    .putLong(KEY_POSTPONED_UNTIL, System.currentTimeMillis() + SNOOZE_MILLIS)
                    .apply()
            }
        }
        if (popup == TeraUpdatePopupState.DOWNLOADING) {
            cancelDownload()
        } else if (!installer.inProgress) {
            popup = TeraUpdatePopupState.NONE
        }
    }

    fun cancelDownload() {
        downloadJob?.cancel()
        popup = TeraUpdatePopupState.NONE
    }

    fun close() {
        if (installerLazy.isInitialized()) installer.close()
        // Cancelling the scope also ends the periodic check loop started in init.
        scope.cancel()
    }

    internal fun installedVersion(): Long {
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // From API 28, longVersionCode is used, which also holds the major version in its upper 32
        // bits. Older devices only have the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }

    private fun connection(rawUrl: String): HttpsURLConnection {
        val connection = URL(rawUrl).openConnection() as HttpsURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        // Redirects are turned off, so every request, including the pinned range reads, reaches
        // only the configured address.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("User-Agent", "TERAPHON-Android-updater")
        // Identity encoding keeps Content-Length equal to the bytes read, which the size and range
        // checks depend on.
        connection.setRequestProperty("Accept-Encoding", "identity")
        connection.setRequestProperty("Cache-Control", "no-cache")
        return connection
    }

    internal fun fetchAsset(): Asset {
        // A changing query parameter makes each check's URL different from the last.
        val url = "${ServerSettings.address(ASSET_URL)}?update=${System.currentTimeMillis()}"
        val head = connection(url)
        head.requestMethod = "HEAD"
        val (etag, size) = try {
            require(head.responseCode == 200)
            val length = head.getHeaderField("Content-Length")?.toLongOrNull()
            val tag = head.getHeaderField("ETag")
            // Sizes between 1,000,000 bytes and MAX_BYTES (150 MiB) are accepted.
            require(length != null && length in 1_000_000L..MAX_BYTES)
            // Only strong, quoted ETags of 3 to 128 characters pass. A weak ETag beginning with W/
            // fails the check on its opening quote.
            require(tag != null && tag.startsWith('"') && tag.endsWith('"') && tag.length in 3..128)
            tag to length
        } finally {
            head.disconnect()
        }
        // Reads an exact byte range of the remote APK, pinned to the ETag seen by the HEAD request.
        val reader = TeraApkVersion.RangeReader { offset, length ->
            val inclusiveEnd = offset + length.toLong() - 1L
            val exchange = connection(url)
            exchange.setRequestProperty("Range", "bytes=$offset-$inclusiveEnd")
            // If-Match makes the server refuse the range if the file changed after the HEAD
            // request, so all pieces come from one version of the file.
            exchange.setRequestProperty("If-Match", etag)
            try {
                require(exchange.responseCode == 206 && exchange.getHeaderField("ETag") == etag)
                require(exchange.getHeaderField("Content-Range") == "bytes $offset-$inclusiveEnd/$size")
                require(exchange.getHeaderField("Content-Length")?.toIntOrNull() == length)
                val bytes = ByteArray(length)
                DataInputStream(exchange.inputStream).use { input ->
                    input.readFully(bytes)
                    // The server must send no byte beyond the requested length.
                    require(input.read() == -1)
                }
                bytes
            } finally {
                exchange.disconnect()
            }
        }
        // The probed version is reused while the remote ETag and size are unchanged.
        val cachedVersion = prefs.getLong(KEY_PROBED_VERSION, 0L)
        // A cached version of 0 never counts as a hit, so a fresh install or cleared preferences
        // always probe the archive.
        val version = if (
            cachedVersion > 0L &&
            prefs.getString(KEY_PROBED_ETAG, "") == etag &&
            prefs.getLong(KEY_PROBED_SIZE, 0L) == size
        ) {
            cachedVersion
        } else {
            TeraApkVersion.read(size, reader).also { archiveVersion ->
                prefs.edit()
                    .putString(KEY_PROBED_ETAG, etag)
                    .putLong(KEY_PROBED_SIZE, size)
                    .putLong(KEY_PROBED_VERSION, archiveVersion)
                    .apply()
            }
        }
        // Notes are fetched only for a newer version. A failure there is logged and gives an empty
        // list, so the version result still stands.
        val notes = if (version > installedVersion()) {
            try {
                val bytes = TeraApkVersion.readUpdateNotes(size, reader)
                TeraReleaseHistory.parse(bytes, installedVersion(), version)
            } catch (error: Exception) {
                Log.w("TeraUpdate", "Remote release notes unavailable for version $version", error)
                emptyList()
            }
        } else {
            emptyList()
        }
        return Asset(url, etag, size, version, notes)
    }

    internal fun readVerifiedNotes(file: File, expectedVersion: Long): List<TeraReleaseNote> =
        try {
            ZipFile(file).use { archive ->
                val entry = requireNotNull(archive.getEntry("assets/update_notes.json"))
                // ZipEntry.size is -1 when unknown, which fails here. Notes larger than 128 KiB
                // are also rejected.
                require(entry.size in 1L..128L * 1024L)
                archive.getInputStream(entry).use { input ->
                    TeraReleaseHistory.parse(input.readBytes(), installedVersion(), expectedVersion)
                }
            }
        } catch (error: Exception) {
            Log.w("TeraUpdate", "Downloaded release notes unreadable", error)
            emptyList()
        }

    internal suspend fun downloadAndVerify(update: Asset): VerifiedApk {
        // The files sit in the app's cache directory under fixed names, so each download
        // overwrites the previous one.
        val directory = File(activity.cacheDir, "teraphon-updates").apply { mkdirs() }
        val target = File(directory, "TERAPHON-verified.apk")
        val partial = File(directory, "TERAPHON-download.part")
        val connection = connection(update.url)
        // With If-Match, a file replaced after the check fails with a non-200 code instead of
        // delivering different bytes.
        connection.setRequestProperty("If-Match", update.etag)
        connection.readTimeout = 30_000
        try {
            require(connection.responseCode == 200)
            require(connection.getHeaderField("ETag") == update.etag)
            require(connection.getHeaderField("Content-Length")?.toLongOrNull() == update.size)
            var written = 0L
            var lastPercent = -1
            partial.outputStream().use { output ->
                connection.inputStream.use { input ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        // Checking for cancellation on each 64 KiB chunk lets cancelDownload()
                        // stop a large transfer quickly.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        written += read
                        // The stream is stopped as soon as it exceeds the announced size, before
                        // any extra bytes are written.
                        require(written <= update.size && written <= MAX_BYTES)
                        output.write(buffer, 0, read)
                        // For example, 50 MiB written of 100 MiB gives 50. Progress is posted only
                        // when the whole percent changes, which limits switches to the main
                        // thread.
                        val percent = ((written * 100) / update.size).toInt().coerceIn(0, 100)
                        if (percent != lastPercent) { lastPercent = percent; withContext(Dispatchers.Main) { progress = percent } }
                    }
                }
            }
            require(written == update.size)
            // If the rename fails, for example because the target already exists, the file is
            // copied over the target and the partial file is deleted.
            if (!partial.renameTo(target)) { partial.copyTo(target, overwrite = true); partial.delete() }
            val read = archiveVersion(target)
            require(read == update.version)
            // The digest lets validateDownloaded detect any change to the cached file between
            // download and install.
            return VerifiedApk(target, sha256(target))
        } catch (error: Exception) {
            // Any failure, including cancellation, deletes both files and then rethrows.
            target.delete(); partial.delete(); throw error
        } finally {
            connection.disconnect()
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Produces 64 lowercase hex characters, two for each byte of the 32-byte digest.
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }

    internal fun validateDownloaded(apk: VerifiedApk, update: Asset): Long {
        val file = apk.file
        // Size, hash and version are checked again because the file stayed in the cache between
        // download and install.
        require(file.isFile && file.length() == update.size)
        require(sha256(file) == apk.digest) { "SHA-256 mismatch" }
        val archiveVersion = archiveVersion(file)
        require(archiveVersion == update.version)
        return archiveVersion
    }

    private fun archiveVersion(file: File): Long {
        val manager = activity.packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val candidate = requireNotNull(manager.getPackageArchiveInfo(file.absolutePath, flags))
        val installed = manager.getPackageInfo(activity.packageName, flags)
        require(candidate.packageName == activity.packageName) { "package_mismatch" }
        val candidateVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) candidate.longVersionCode else candidate.versionCode.toLong()
        // The message "already_current" is what download() matches to explain the failure.
        require(candidateVersion > installedVersion()) { "already_current" }
        // If the archive reports no applicationInfo, the minimum SDK becomes Int.MAX_VALUE and the
        // check fails.
        val requiredSdk = candidate.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE
        require(requiredSdk <= Build.VERSION.SDK_INT)
        val candidateSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) candidate.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") candidate.signatures
        val installedSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) installed.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") installed.signatures
        require(candidateSigners?.isNotEmpty() == true && installedSigners?.isNotEmpty() == true)
        val candidateDigests = candidateSigners.map { it.toCharsString() }.toSet()
        val installedDigests = installedSigners.map { it.toCharsString() }.toSet()
        // The two sets of signers must be exactly equal. A candidate with an extra or a missing
        // signer fails with "signer_mismatch".
        require(candidateDigests == installedDigests) { "signer_mismatch" }
        return candidateVersion
    }

    /**
     * The result of one remote check: the pinned URL, ETag and size, the version probed from the
     * archive, and notes for the versions between installed and remote.
     */
    internal data class Asset(
        val url: String,
        val etag: String,
        val size: Long,
        val version: Long,
        val notes: List<TeraReleaseNote>
    )
    /**
     * A downloaded file paired with its SHA-256 in hex, recorded when the download was verified.
     */
    internal data class VerifiedApk(val file: File, val digest: String)

    private companion object {
        const val ASSET_URL = "https://downloads.example/app-update.apk"
        const val MAX_BYTES = 150L * 1024L * 1024L
        const val KEY_LAST_CHECK = "last_successful_check"
        const val KEY_POSTPONED_ETAG = "postponed_etag"
        const val KEY_POSTPONED_UNTIL = "postponed_until"
        const val KEY_INSTALLED_NOTES_VERSION = "installed_notes_seen_code"
        const val KEY_PROBED_ETAG = "last_probed_etag"
        const val KEY_PROBED_SIZE = "last_probed_size"
        const val KEY_PROBED_VERSION = "last_probed_version"
        /**
         * 30 minutes is both the delay of the periodic loop and the minimum gap between automatic
         * checks.
         */
        const val CHECK_MILLIS = 30L * 60L * 1000L
        /**
         * 24 hours, the length of the snooze set when an available update is dismissed.
         */
        const val SNOOZE_MILLIS = 24L * 60L * 60L * 1000L
    }
}
