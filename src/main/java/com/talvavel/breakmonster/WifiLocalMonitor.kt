/*
 * Keeps one process-wide enabled flag for the local monitor and notifies listeners when it
 * changes. setEnabled posts to the main looper when called elsewhere, so flag writes and
 * notifications happen on the main thread. restore puts back a saved music volume, then re-enables
 * the monitor.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

/** Process-wide local monitor state; listener updates are delivered on the main thread. */
object WifiLocalMonitor {
    @Volatile
    private var enabledFlag = true
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArraySet<(Boolean) -> Unit>()

    val enabled: Boolean
        get() = enabledFlag

    fun register(listener: (Boolean) -> Unit) {
        listeners += listener
        // Called at once on the caller's thread with the current value.
        listener(enabledFlag)
    }

    fun unregister(listener: (Boolean) -> Unit) {
        listeners -= listener
    }

    fun setEnabled(value: Boolean) {
        if (Looper.myLooper() == Looper.getMainLooper()) applyEnabled(value)
        else main.post { applyEnabled(value) }
    }

    private fun applyEnabled(value: Boolean) {
        // Setting the same value notifies no one.
        if (enabledFlag == value) return
        enabledFlag = value
        // A throwing listener does not stop the remaining ones.
        listeners.forEach { runCatching { it(value) } }
    }

    fun restore(context: Context) {
        val prefs = context.getSharedPreferences("wifi_local_monitor", Context.MODE_PRIVATE)
        if (prefs.contains("restoreVolume")) {
            val audio = context.getSystemService(AudioManager::class.java)
            runCatching {
                // Only restores when music is exactly 0; the saved value is removed only if no
                // exception occurred.
                if (audio?.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                    audio?.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        prefs.getInt("restoreVolume", 0),
                        0)
                }
            }.onSuccess { prefs.edit().remove("restoreVolume").apply() }
        }
        setEnabled(true)
    }
}
