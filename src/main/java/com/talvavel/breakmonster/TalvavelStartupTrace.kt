/*
 * Appends timestamped, pid-tagged breadcrumb lines to a log file in the app's private files
 * directory, and reads them back into a copyable text report with device info and any preserved
 * crash report. mark is the only writer, and fatal turns an uncaught exception into a mark call.
 * Writes are serialized on one lock, and any failure inside mark is swallowed, so tracing never
 * throws into its caller.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Persistent breadcrumbs for startup and crash triage. */
internal object TalvavelStartupTrace {
    private const val FILENAME = "talvavel_startup_trace.log"
    /**
     * Once the file is larger than this, the next mark rewrites it to keep only its last 45,000
     * characters before appending, which keeps the log bounded.
     */
    private const val MAX_BYTES = 96_000L
    private val lock = Any()

    /**
     * Trimming, appending and logging all happen under the lock. Newlines in detail become spaces
     * and detail is cut to 450 characters, so "a\nb" is written as "a b" and each record stays on
     * one line.
     */
    fun mark(context: Context, stage: String, detail: String = "") {
        runCatching {
            val appContext = context.applicationContext
            synchronized(lock) {
                val file = File(appContext.filesDir, FILENAME)
                if (file.exists() && file.length() > MAX_BYTES) {
                    file.writeText("[older records trimmed]\n" + file.readText().takeLast(45_000))
                }
                val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
                val safeDetail = detail.replace('\n', ' ').take(450)
                val line = buildString {
                    append(timestamp)
                    append("  pid=")
                    append(Process.myPid())
                    append("  ")
                    append(stage)
                    append(' ')
                    append(safeDetail)
                    append('\n')
                }
                FileOutputStream(file, true).use { output ->
                    output.write(line.toByteArray(Charsets.UTF_8))
                    // Syncing the descriptor pushes the record to storage before returning, so it
                    // survives if the process dies right after.
                    output.fd.sync()
                }
                Log.i("TeraStartup", "$stage $safeDetail")
            }
        }
    }

    /**
     * A null message becomes empty and is cut to 250 characters before mark applies its own
     * 450-character limit.
     */
    fun fatal(context: Context, thread: Thread, error: Throwable) {
        mark(
            context,
            "FATAL_EXCEPTION",
            "thread=${thread.name} ${error.javaClass.name}: ${error.message.orEmpty().take(250)}"
        )
    }

    fun copyableReport(context: Context): String {
        val appContext = context.applicationContext
        return buildString {
            appendLine("TALVAVEL STARTUP / CRASH LOG")
            appendLine("Package: ${context.packageName}")
            appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("--- PRESERVED FATAL CRASH ---")
            appendLine(TalvavelCrashRecovery.report(context) ?: "No Java/Kotlin fatal exception captured")
            appendLine("--- STARTUP BREADCRUMBS (oldest to newest) ---")
            appendLine(
                runCatching {
                    val file = File(appContext.filesDir, FILENAME)
                    // A read failure or a missing file falls back to the placeholder text below.
                    if (file.isFile) file.readText().takeLast(68_000) else null
                }.getOrNull() ?: "No boot events yet"
            )
            appendLine("Note: Native process kills/ANRs may not produce a Java stack trace.")
        }
    }
}
