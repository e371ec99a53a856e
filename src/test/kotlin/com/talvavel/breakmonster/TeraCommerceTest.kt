/*
 * Runs TeraCommerce against LicenseServerStandIn, which refuses the licence, and checks the state
 * after a refresh, a trial start, a checkout and direct device requests. The server is created for
 * each test instance and closed, with its property cleared, in stop(). Results come back through
 * the main thread, so awaitMain pumps the main looper for up to 20 s between checks and then
 * asserts the condition.
 */
package com.talvavel.breakmonster

import android.provider.Settings
import androidx.activity.ComponentActivity
import com.talvavel.breakmonster.stubs.LicenseServerStandIn
import com.talvavel.breakmonster.stubs.StandInTls
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TeraCommerceTest {
    private val server = LicenseServerStandIn()
    private val named = "breakmonster.server.https://license-service.example/v1"

    @After fun stop() { server.close(); System.clearProperty(named) }

    private fun awaitMain(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        // Asserts once more after the loop, so a timeout fails the test.
        assertTrue(done())
    }

    @Test
    fun refusingServerLeavesTheLicenceInactive() {
        StandInTls.trustStandIns()
        System.setProperty(named, server.address)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "5a1e0b9c3d2f4e61")
        val commerce = TeraCommerce(activity).also { it.start() }
        // Checked right after start, before any refresh has answered.
        assertFalse(commerce.active)

        commerce.refreshFromUi()
        awaitMain { !commerce.refreshing }
        // The four values are compared as one list, so a failure shows all of them together.
        assertEquals(listOf(false, "free", "free", false), listOf(commerce.active, commerce.plan, commerce.entitlementType, commerce.connectionProblem))

        // The trial start is refused as an ended trial: no TRIAL popup, and STATUS shows TRIAL EXPIRED.
        commerce.startTrial()
        awaitMain { !commerce.refreshing }
        // A null popup confirms that no TRIAL popup is shown.
        assertEquals(listOf(false, true, null), listOf(commerce.active, commerce.expired, commerce.popup))

        commerce.confirmWebsitePurchase("yearly")
        // Choosing the yearly plan first asks for confirmation, and beginCheckout proceeds from
        // there.
        assertEquals(TeraCommercePopup.CONFIRM_PLAN, commerce.popup)
        commerce.beginCheckout()
        awaitMain { !commerce.actionPending }
        assertEquals(TeraCommercePopup.MESSAGE, commerce.popup)
        // The message pairs a title with its body text.
        assertEquals("NETWORK ERROR" to TERA_NETWORK_ERROR, commerce.message)

        // Activation, device list and release are refused for a well-formed code; the code lookup finds no purchase.
        val code = JSONObject().put("code", "TP1ABCDEFGHJKMNPQRSTVWXYZ0123")
        // Each of the three paths gets the same invalid-or-expired text.
        for (path in listOf("activate", "devices", "release"))
            assertEquals("The activation code is invalid or the license has expired.", refusal(commerce, path, code))
        assertEquals(TERA_NO_PURCHASE, refusal(commerce, "activation-code", null))
        assertFalse(commerce.isPurchased())
    }

    private fun refusal(commerce: TeraCommerce, path: String, body: JSONObject?): String =
        commerce.errorText(runCatching { runBlocking { commerce.deviceRequest(path, body) } }.exceptionOrNull() as Exception)
}
