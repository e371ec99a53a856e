/*
 * Installs an app update by streaming a downloaded APK into a PackageInstaller session and
 * following that session until the update is installed or fails. begin validates the file, writes
 * and commits the session, and starts a watchdog; the private broadcast receiver turns installer
 * results into a confirmation screen, an automatic retry or a final outcome. All paths end in
 * finish, which sets terminal, clears the saved session id and reports the status once through
 * finished. State is kept in mutable fields, and the stored session id lets a later instance find
 * and drop a session left behind.
 */
package com.talvavel.breakmonster

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Streams a downloaded APK into one explicit PackageInstaller session.
 *
 * Results are filtered by private action and session id, and generic failures
 * are retried automatically at most once.
 */
class UpdateInstallSession(
    private val activity: ComponentActivity,
    private val scope: CoroutineScope,
    private val idle: () -> Boolean,
    private val installed: (Long) -> Boolean,
    private val validate: suspend (File, Long) -> Unit,
    private val status: (String) -> Unit,
    private val finished: (Int) -> Unit,
) {
    private val installer = activity.packageManager.packageInstaller
    private val prefs = activity.getSharedPreferences("bm_update_session_v1", Context.MODE_PRIVATE)
    private val action = "${activity.packageName}.UPDATE_SESSION_RESULT"

    private var sessionId = -1
    private var retriesUsed = 0
    private var terminal = false
    private var preparing = false
    private var confirmation: Intent? = null
    private var confirmationStarted = false
    private var file: File? = null
    private var target = 0L
    private var genericFailureReported = false
    private var watch: Job? = null

    /**
     * Ignores broadcasts for other actions, for an earlier session id or with no status extra, so
     * a result from an abandoned session cannot end the current one.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != action ||
                intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != sessionId ||
                !intent.hasExtra(PackageInstaller.EXTRA_STATUS)
            ) return
            val resultCode = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            val id = sessionId
            val retries = retriesUsed
            val detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
            BlackBox.log("UPDATE SESSION result=$resultCode id=$id retry=$retries detail=${detail.take(250)}")
            when {
                resultCode == PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    confirmation = if (Build.VERSION.SDK_INT >= 33) {
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(Intent.EXTRA_INTENT)
                    }
                    // A pending-user-action result with no confirmation intent cannot go further,
                    // so it ends as a failure.
                    if (confirmation == null) finish(PackageInstaller.STATUS_FAILURE) else showConfirmation()
                }
                UpdateRetryGate.retryableStatus(resultCode, retriesUsed) -> {
                    // Makes begin and the watchdog treat the still-active session as dead, so the
                    // single retry is not blocked.
                    genericFailureReported = true
                    status("Installation interrupted. Preparing one automatic retry…")
                    armWatch()
                }
                else -> finish(resultCode)
            }
        }
    }

    init {
        // Not exported, so only broadcasts from this app's own PendingIntent can reach the
        // receiver.
        ContextCompat.registerReceiver(activity, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Counts as busy while a session is being written, or while a session exists and has not
     * reached finish.
     */
    val inProgress: Boolean get() = preparing || (sessionId >= 0 && !terminal)

    fun onResumed() {
        if (!inProgress) return
        // Launches the confirmation again only if it was received but never started, for example
        // because the app was not idle when the broadcast came.
        if (!confirmationStarted && confirmation != null) showConfirmation()
    }

    suspend fun begin(apk: File, version: Long, automatic: Boolean = false) {
        // A manual call is refused while an install is running. An automatic call is allowed only
        // once per manual attempt, since retriesUsed must still be 0.
        if (preparing || (!automatic && inProgress) || (automatic && (terminal || retriesUsed != 0))) return
        if (!automatic) terminal = false
        preparing = true
        try {
            validate(apk, version)
            // The app may have become busy, the version may already be installed, or the attempt
            // may have ended during validation; in each case nothing is installed.
            if (!idle() || installed(version) || (automatic && terminal)) return
            // Falls back to the session id saved in preferences, so a session left by an earlier
            // instance is found too.
            val active = this.sessionId.takeIf { it >= 0 } ?: prefs.getInt("session_id", -1).takeIf { it >= 0 }
            val activeInfo = active?.let { installer.getSessionInfo(it) }
            // A live session is left alone unless it has already reported a retryable failure.
            if (active != null && activeInfo?.isActive == true && !genericFailureReported) {
                status("Android is still processing the update. Please wait.")
                return
            }
            // A manual start resets the retry count, and the automatic retry raises it to 1, which
            // blocks any further automatic retry.
            retriesUsed = if (automatic) retriesUsed + 1 else 0
            // Drops any earlier session before a new one is created, so only one session stays
            // open.
            active?.let { runCatching { installer.abandonSession(it) } }
            terminal = false
            genericFailureReported = false
            confirmation = null
            confirmationStarted = false
            file = apk
            target = version
            status(if (automatic) "Installation did not start. Retrying automatically once…" else "Preparing Android installation…")
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(activity.packageName)
                setSize(apk.length())
                if (Build.VERSION.SDK_INT >= 31) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
            }
            sessionId = installer.createSession(params)
            val id = sessionId
            BlackBox.log("UPDATE SESSION created id=$id target=$version retry=$retriesUsed")
            // Saved so finish, or a later instance, can find and drop this session.
            prefs.edit().putInt("session_id", id).apply()
            // The request code is the session id, so each session gets its own PendingIntent. The
            // installer adds its status extras to this intent, which is why it is mutable on API
            // 31 and later.
            val sender = PendingIntent.getBroadcast(
                activity,
                id,
                Intent(action).setPackage(activity.packageName),
                (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // A session that fails while being written or committed is abandoned before the error propagates.
            try {
                withContext(Dispatchers.IO) {
                    installer.openSession(id).use { session ->
                        session.openWrite("base.apk", 0, apk.length()).use { data ->
                            FileInputStream(apk).use { source ->
                                val buffer = ByteArray(32768)
                                while (true) {
                                    // Checks for cancellation before each 32 KiB chunk, so a
                                    // cancelled coroutine stops in the middle of a large APK.
                                    currentCoroutineContext().ensureActive()
                                    val count = source.read(buffer)
                                    if (count < 0) break
                                    data.write(buffer, 0, count)
                                }
                            }
                            // Syncs the written bytes to storage before the stream is closed and
                            // the session is committed.
                            session.fsync(data)
                        }
                    }
                }
                // Results come back as broadcasts to the receiver, so the watchdog is started here
                // in case none arrives.
                installer.openSession(id).use { it.commit(sender.intentSender) }
                armWatch()
            } catch (exception: Exception) {
                runCatching { installer.abandonSession(id) }
                throw exception
            }
        } catch (exception: CancellationException) {
            // Cancellation is passed on unchanged so the caller's coroutine stops, instead of
            // ending the attempt as a failure.
            throw exception
        } catch (_: Exception) {
            finish(PackageInstaller.STATUS_FAILURE)
        } finally {
            preparing = false
        }
    }

    private fun showConfirmation() {
        if (!idle() || terminal || confirmationStarted) return
        val pending = confirmation ?: return
        // Set before the launch, so a failed startActivity is not tried again from onResumed. The
        // watchdog then deals with it.
        confirmationStarted = true
        status("Confirm installation in Android. Update is not confirmed yet.")
        runCatching { activity.startActivity(pending) }.onSuccess {
            BlackBox.log("UPDATE SESSION confirmation opened id=$sessionId retry=$retriesUsed")
        }.onFailure { error ->
            BlackBox.log("UPDATE SESSION confirmation launch failed id=$sessionId error=${error.javaClass.simpleName}")
        }
        armWatch()
    }

    private fun armWatch() {
        // Only one watchdog runs at a time. A call from begin inside the watchdog cancels that
        // running watchdog itself, and the check after begin then makes it return.
        watch?.cancel()
        watch = scope.launch {
            var quiet = 0L
            while (isActive && !terminal) {
                delay(250)
                if (installed(target)) {
                    finish(PackageInstaller.STATUS_SUCCESS)
                    return@launch
                }
                // Quiet time only counts while the app is idle and its window has focus, so time
                // spent on the system confirmation screen is not counted.
                if (!idle() || !activity.hasWindowFocus()) {
                    quiet = 0
                    continue
                }
                quiet += 250
                val active = installer.getSessionInfo(sessionId)?.isActive == true && !genericFailureReported
                // Logs once for each quiet stretch, when it reaches exactly 3000 ms, which is 12
                // ticks of 250 ms.
                if (quiet == 3000L) BlackBox.log("UPDATE SESSION watchdog id=$sessionId active=$active retry=$retriesUsed")
                // Until the confirmation has been opened, wait longer before treating the session as stuck.
                val confirmationGrace = if (confirmationStarted) 0L else 12_000L
                if (UpdateRetryGate.mayRetry(retriesUsed, terminal, false, true, active, quiet - confirmationGrace)) {
                    val previousSession = sessionId
                    // Leaves the loop if no APK was saved. If the retry ended the attempt or made
                    // a new session, this watchdog stops, because the new session has a watchdog
                    // of its own.
                    begin(file ?: break, target, automatic = true)
                    if (terminal || sessionId != previousSession) return@launch
                }
                // Ends as a failure only after the retry has been used. With the confirmation
                // opened this takes 3000 ms of quiet time; without it, 12000 + 3000 = 15000 ms.
                if (quiet - confirmationGrace >= 3000L && retriesUsed >= 1 && !active) {
                    finish(PackageInstaller.STATUS_FAILURE)
                    return@launch
                }
            }
        }
    }

    private fun finish(status: Int) {
        // Runs only once per attempt, so finished is never called twice, even when a broadcast and
        // the watchdog both report an end.
        if (terminal) return
        terminal = true
        watch?.cancel()
        watch = null
        confirmation = null
        if (status != PackageInstaller.STATUS_SUCCESS && sessionId >= 0) {
            val info = installer.getSessionInfo(sessionId)
            // A failed session is abandoned only when the installer no longer reports it as
            // active.
            if (info == null || !info.isActive) runCatching { installer.abandonSession(sessionId) }
        }
        prefs.edit().remove("session_id").apply()
        finished(status)
    }

    fun close() {
        watch?.cancel()
        // Wrapped so that calling close more than once does not throw when the receiver is already
        // unregistered.
        runCatching { activity.unregisterReceiver(receiver) }
    }
}
