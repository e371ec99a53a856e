package com.talvavel.breakmonster

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Offline breadcrumb log for diagnosing freezes/crashes on-device.
 * - Ring buffer: [report] exports the most recent events.
 * - Persists each event (bounded file) so the log survives a hard freeze.
 * - On crash, [recordCrash] writes the stack + buffer to a crash file which is
 *   read back on the next launch.
 *
 * Writes are best-effort.
 */
object BlackBox {

    private const val MAX = 500
    private const val LOG_FILE = "blackbox_last_session.txt"
    internal const val CRASH_FILE = "blackbox_crash.txt"
    private const val FIRST_AUDIO_ERROR_FILE = "blackbox_first_audio_error.txt"

    private val lines = ArrayDeque<String>()
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized log.
     */
    private val clock = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    private var appContext: Context? = null
    private var startupReport: String? = null

    /**
     * Initializes the Black Box and captures the previous crash report, or the
     * previous session log if there was no crash.
     */
    @Synchronized
    fun initialize(context: Context) {
        appContext = context.applicationContext
        // A crash file wins; the previous session log is used only when no crash file exists or
        // reading it fails. This must run before the log call below, which appends this session's
        // lines to the same file.
        startupReport = runCatching {
            val crash = context.getFileStreamPath(CRASH_FILE)
            if (crash.exists()) crash.readText() else null
        }.getOrNull() ?: runCatching {
            val session = context.getFileStreamPath(LOG_FILE)
            if (session.exists()) session.readText() else null
        }.getOrNull()
        log("APP START pid=" + android.os.Process.myPid())
    }

    /** Returns null if there is nothing to report (normal start). */
    @Synchronized
    fun previousReport(): String? {
        val ctx = appContext ?: return null
        val crash = runCatching {
            val file = ctx.getFileStreamPath(CRASH_FILE)
            if (file.exists()) file.readText() else null
        }.getOrNull()
        val session = runCatching {
            val file = ctx.getFileStreamPath(LOG_FILE)
            if (file.exists()) file.readText() else null
        }.getOrNull()
        // Returns the snapshot taken in initialize, not the files as they are now, so events
        // logged this session never appear; a blank snapshot counts as nothing to report.
        return startupReport?.takeIf { it.isNotBlank() }
    }

    /** Clears the crash so it is not re-shown next launch. */
    @Synchronized
    fun acknowledgeReport() {
        appContext?.getFileStreamPath(CRASH_FILE)?.delete()
        startupReport = null
    }

    /** Persists a fatal crash together with the current report. */
    @Synchronized
    fun recordCrash(thread: Thread, error: Throwable) {
        // Capture the complete fatal crash (including the ring buffer), not just the stack.
        val crash = buildString {
            append("FATAL on ").append(thread.name)
            append('\n')
            append(Log.getStackTraceString(error))
            append('\n')
            append(report("crash"))
        }
        runCatching {
            val ctx = appContext ?: return@runCatching
            // MODE_PRIVATE truncates, so only the latest crash is kept. With no context, nothing
            // is persisted.
            ctx.openFileOutput(CRASH_FILE, Context.MODE_PRIVATE)
                .bufferedWriter()
                .use { it.write(crash) }
        }
    }

    /** Logs an audio failure; only the first one is persisted, with its stack trace. */
    @Synchronized
    fun audioFailure(stage: String, track: String?, cause: Throwable? = null) {
        val record = buildString {
            append("FIRST AUDIO FAILURE · ")
            append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date()))
            append('\n')
            append("Stage: ").append(stage)
            append('\n')
            append("Track: ").append(track ?: "unknown")
            append('\n')
            if (cause != null) {
                append("Exception: ").append(cause.javaClass.name).append(": ").append(cause.message.orEmpty())
                append('\n')
                append(Log.getStackTraceString(cause).take(10_000))
                append('\n')
            }
        }
        log("AUDIO FAILURE stage=" + stage + " track=" + (track ?: "unknown") + " cause=" + (cause?.javaClass?.simpleName ?: "none") + ": " + cause?.message.orEmpty().take(300))
        val ctx = appContext ?: return
        val file = ctx.getFileStreamPath(FIRST_AUDIO_ERROR_FILE)
        // Only the first failure is kept until clearAudioReport deletes the file; later failures
        // reach only the event log above.
        if (!file.exists()) {
            runCatching { file.writeText(record) }
        }
    }

    @Synchronized
    fun exportAudioReport(version: String): String {
        val ctx = appContext
        val firstAudio = ctx?.getFileStreamPath(FIRST_AUDIO_ERROR_FILE)
        val session = ctx?.getFileStreamPath(LOG_FILE)
        return buildString {
            append("BRAKEMONSTER PRO · AUDIO BLACK BOX")
            append('\n')
            append("Version: ").append(version)
            append('\n')
            append("Generated: ").append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
            append('\n')
            append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append("; Android ").append(Build.VERSION.RELEASE)
            append("\n----------------------------------\n")
            append("FIRST FAILURE (preserved)\n")
            append(runCatching { firstAudio?.takeIf { it.exists() }?.readText() }.getOrNull() ?: "No audio failure recorded")
            append("\n----------------------------------\n")
            append("LAST RECORDED FATAL CRASH (retained across app restarts)\n")
            append(
                runCatching {
                    ctx?.getFileStreamPath(CRASH_FILE)?.takeIf { it.exists() }?.readText()?.takeLast(40_000)
                }.getOrNull() ?: "No fatal crash recorded"
            )
            append("\n----------------------------------\n")
            append("RECENT EVENTS\n")
            // The in-memory lines are used only when the session file is missing or unreadable;
            // takeLast keeps the newest 160,000 characters.
            append(runCatching { session?.takeIf { it.exists() }?.readText()?.takeLast(160_000) }.getOrNull() ?: lines.joinToString("\n"))
            append('\n')
        }
    }

    @Synchronized
    fun clearAudioReport() {
        val ctx = appContext
        ctx?.getFileStreamPath(FIRST_AUDIO_ERROR_FILE)?.delete()
        ctx?.getFileStreamPath(LOG_FILE)?.delete()
        lines.clear()
        // Logged after the delete, so the recreated session file starts with this line. The crash
        // file is left in place.
        log("AUDIO BLACK BOX RESET")
    }

    /** Initializes the Black Box only if it has not been initialized yet. */
    @Synchronized
    fun ensureInitialized(context: Context) {
        if (appContext == null) {
            initialize(context)
        }
    }

    /** Record an arbitrary milestone. Truncates the persisted file if it grows too large. */
    @Synchronized
    fun log(event: String) {
        val line = "${clock.format(Date())} [${Thread.currentThread().name}] $event"
        // Keeps at most MAX lines in memory by dropping the oldest.
        if (lines.size >= MAX) lines.removeFirst()
        lines.addLast(line)
        runCatching {
            // Before initialize, events stay only in the ring buffer and are never written to the
            // file afterwards.
            val ctx = appContext ?: return@runCatching
            val file = ctx.getFileStreamPath(LOG_FILE)
            // 256 * 1024 = 262,144 bytes. Past that, the whole file is replaced by the marker, not
            // trimmed from the front. The check runs before the append, so the file can exceed the
            // bound by one line.
            if (file.length() > 256 * 1024) file.writeText("[log truncated]\n") // keep it bounded
            ctx.openFileOutput(LOG_FILE, Context.MODE_APPEND)
                .bufferedWriter()
                .use { it.append(line).append('\n') }
        }
    }

    /** Wrap a unit of work and auto-record start / completion / failure + duration. */
    inline fun <T> timed(name: String, block: () -> T): T {
        val start = SystemClock.elapsedRealtime()
        log("START $name")
        try {
            return block()
        } catch (t: Throwable) {
            log("ERROR $name ${t.javaClass.simpleName}: ${t.message}")
            throw t
        } finally {
            val ms = SystemClock.elapsedRealtime() - start
            // Checked from the largest threshold down, e.g. 2,300 ms gives " !!>2s".
            val flag = when {
                ms >= 5_000 -> " !!!>5s"
                ms >= 2_000 -> " !!>2s"
                ms >= 500 -> " !>500ms"
                else -> ""
            }
            log("END $name ${ms}ms$flag")
        }
    }

    /** Build the human-readable report: header + memory + recent event lines. */
    @Synchronized
    fun report(version: String): String {
        val rt = Runtime.getRuntime()
        // Integer division floors, e.g. 50,000,000 bytes gives 47 MB.
        val usedMb = (rt.totalMemory() - rt.freeMemory()) / 1024L / 1024L
        val maxMb = rt.maxMemory() / 1024L / 1024L

        val sb = StringBuilder()
        sb.appendLine("BRAKEMONSTER BLACK BOX")
        sb.appendLine("Version: $version")
        sb.appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}; Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        sb.appendLine("Memory: ${usedMb}MB used / ${maxMb}MB max")
        sb.appendLine("--- LAST ${lines.size} EVENTS ---")
        for (l in lines) sb.appendLine(l)
        return sb.toString()
    }
}
