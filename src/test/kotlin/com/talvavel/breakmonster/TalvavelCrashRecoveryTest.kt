/*
 * Checks the crash path from capture to reset. A recovery handler installed twice still passes an
 * uncaught exception once to the handler that was the default before it, and it stores a report
 * holding the exception's message. A later start of TalvavelActivity then shows that report in
 * plain views until RESET clears it. The default handler is swapped for a recording lambda and put
 * back in finally, so later tests keep the process's own handler. The second half reads the report
 * the first half writes, so the two halves must run in this order.
 */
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
import org.robolectric.shadows.ShadowLooper
import androidx.compose.ui.platform.ComposeView
import com.talvavel.breakmonster.stubs.LicenseServerStandIn
import com.talvavel.breakmonster.stubs.StandInTls

@RunWith(RobolectricTestRunner::class)
class TalvavelCrashRecoveryTest {
    /**
     * Flattens a view tree depth first, each parent before its children, so a test can search
     * every view on screen; a plain View yields a one-item list.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test
    fun crashIsRecordedChainedShownAndResetClearsIt() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The Black Box is one per process; an earlier test's app may hold it.
        BlackBox.initialize(activity)
        val chained = mutableListOf<Throwable>()
        val saved = Thread.getDefaultUncaughtExceptionHandler()
        try {
            // Set before install so the recovery handler takes this recording lambda as the
            // handler it passes exceptions on to.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> chained += e }
            TalvavelCrashRecovery.install(activity)
            // The repeated install is covered by the assertion below, which expects the exception
            // to reach the recording lambda exactly once.
            TalvavelCrashRecovery.install(activity)
            // Nothing is stored before the crash, so a report left over from an earlier test would
            // fail here.
            assertNull(TalvavelCrashRecovery.report(activity))
            val boom = IllegalStateException("deck exploded")
            // Calls the handler install put in place directly on the current thread, so no thread
            // has to die for the crash to be recorded.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            assertEquals(listOf<Throwable>(boom), chained)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved)
        }
        // The non-null assertion fails the test if the crash was not stored.
        val report = TalvavelCrashRecovery.report(activity)!!
        assertTrue(report.contains("deck exploded"))

        // The next start shows the pending report natively; RESET clears it and recreates the normal start.
        LicenseServerStandIn().use { licence ->
            StandInTls.trustStandIns()
            System.setProperty("breakmonster.server.https://license-service.example/v1", licence.address)
            // The start-up update check finds no server on this machine.
            System.setProperty("breakmonster.server.https://downloads.example/app-update.apk", "http://127.0.0.1:9/app-update.apk")
            val controller = Robolectric.buildActivity(TalvavelActivity::class.java).setup()
            val shown = views(controller.get().window.decorView)
            assertTrue(shown.any { it is TextView && it.text.toString() == report })
            // The RESET label is looked up through AppLanguage, so the button is found in
            // whichever language is selected.
            shown.filterIsInstance<Button>().first { it.text == AppLanguage.text("RESET") }.performClick()
            // Runs the work the click posted before checking that the report is gone.
            ShadowLooper.idleMainLooper()
            assertNull(TalvavelCrashRecovery.report(activity))
            // A ComposeView in the tree shows that the normal Compose start replaced the native
            // report screen.
            assertTrue(views(controller.get().window.decorView).any { it is ComposeView })
        }
    }
}
