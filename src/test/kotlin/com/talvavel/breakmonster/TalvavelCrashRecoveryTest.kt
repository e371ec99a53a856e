package com.talvavel.breakmonster

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TalvavelCrashRecoveryTest {
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test
    fun crashIsRecordedChainedShownAndResetClearsIt() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The black box belongs to the process; each Robolectric test has its own application.
        BlackBox.initialize(activity)
        val chained = mutableListOf<Throwable>()
        val saved = Thread.getDefaultUncaughtExceptionHandler()
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> chained += e }
            TalvavelCrashRecovery.install(activity)
            TalvavelCrashRecovery.install(activity)
            assertNull(TalvavelCrashRecovery.report(activity))
            val boom = IllegalStateException("deck exploded")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            assertEquals(listOf<Throwable>(boom), chained)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved)
        }
        val report = TalvavelCrashRecovery.report(activity)!!
        assertTrue(report.contains("deck exploded"))

        var resets = 0
        TalvavelCrashRecovery.renderNativeScreen(activity, report) { TalvavelCrashRecovery.reset(activity); resets++ }
        val shown = views(activity.window.decorView)
        assertTrue(shown.any { it is TextView && it.text.toString() == report })
        shown.filterIsInstance<Button>().first { it.text == AppLanguage.text("RESET") }.performClick()
        assertEquals(1, resets)
        assertNull(TalvavelCrashRecovery.report(activity))
    }
}
