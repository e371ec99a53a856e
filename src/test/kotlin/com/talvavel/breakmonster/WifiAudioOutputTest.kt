package com.talvavel.breakmonster

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** The audio-output dialog on its own, its network dialog, and WifiMasterService started as the dialog starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiAudioOutputTest.LanNetwork::class])
class WifiAudioOutputTest {
    /** Android resolves a network's host names through libcore, which the JVM lacks; the JVM resolver stands in. */
    @Implements(Network::class)
    class LanNetwork : ShadowNetwork() {
        @Implementation fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** A Wi-Fi network whose /0 link address holds every address, so receivers on this machine's loopback are on the LAN. */
    @Before fun wifiLan() {
        val manager = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(77)
        manager.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        manager.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        manager.setLinkProperties(network, LinkProperties().apply { interfaceName = "wlan0"; addLinkAddress(LinkAddress(InetAddress.getByName("10.0.0.2"), 0)) })
    }

    private fun dialog(discovery: WifiDiscovery): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
            setContent { TalvavelAudioOutputDialog(onDismiss = {}, discovery = discovery) }
        }

    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun receiverByAddressIsRefusedWhereItsDescriptionIsReadAndAListedOneStartsTheService() {
        ReceiverStandIn("DLNA").use { renderer ->
            ReceiverStandIn("BLUOS").use { player ->
                val discovery = WifiDiscovery()
                val activity = dialog(discovery)
                compose.onNodeWithText("ADD BY IP").performClick()
                compose.onNodeWithTag("receiver-ip").performTextInput(renderer.location)
                compose.onNodeWithText("CONNECT").performClick()
                // The description's tags are blank literals in WifiUpnp: no control URL or action is found.
                waitForText("Receiver not reachable: No usable AVTransport")

                // A receiver advertised on the LAN (as mDNS gives it) is listed by its address and started.
                val advertised = WifiUpnp.advertisedDevice("bluos:stand-in:${player.port}", "Stand-in player",
                    InetAddress.getLoopbackAddress(), player.port, WifiNetworkProtocol.BLUOS)
                compose.runOnIdle { discovery.addDevice(advertised) }
                shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
                compose.onNodeWithText("127.0.0.1").performClick()
                compose.waitForIdle()
                val consent = shadowOf(activity).nextStartedActivityForResult
                assertEquals(app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent().component, consent.intent.component)
                shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent().putExtra("token", 1))
                val start = shadowOf(app).nextStartedService
                assertEquals(WifiMasterService::class.java.name, start.component?.className)
                assertEquals(advertised.location, start.getStringExtra("location"))
                assertEquals("DLNA", start.getStringExtra("protocol"))
                assertEquals(1, start.getParcelableExtra<Intent>("consent")?.getIntExtra("token", 0))
                // The service takes the advertised receiver over once, by id.
                assertEquals(advertised, WifiVendorDiscovery.selected(start.getStringExtra("discovered_id")!!))
            }
        }
    }

    @Test
    fun networkDialogTestsTheListedReceiversOnThisMachine() {
        ServerSocket(0, 8, InetAddress.getLoopbackAddress()).use { server ->
            val discovery = WifiDiscovery()
            discovery.addDevice(WifiUpnp.advertisedDevice("linkplay:here:${server.localPort}", "This machine",
                InetAddress.getLoopbackAddress(), server.localPort, WifiNetworkProtocol.LINKPLAY))
            dialog(discovery)
            compose.onNodeWithText("NETWORK").performClick()
            waitForText("1 available")
            compose.onNodeWithText("TEST NETWORK").performClick()
            waitForText("Stable in test")
            compose.onNodeWithText("3/3", substring = true).assertExists()
        }
    }

    /** Android's consent token: a binder whose projection lets audio be captured. */
    private fun consent(): Intent {
        val projection = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
            when (method.returnType) {
                Boolean::class.javaPrimitiveType -> true
                Int::class.javaPrimitiveType -> 0
                else -> null
            }
        } as IMediaProjection
        val binder = object : Binder() {
            override fun queryLocalInterface(descriptor: String): IInterface = projection
        }
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
    }

    @Test
    fun masterServiceStartedForADlnaRendererStopsWhereTheBlankDescriptionTagsStopIt() {
        ReceiverStandIn("DLNA").use { renderer ->
            val intent = Intent(app, WifiMasterService::class.java)
                .putExtra("consent", consent()).putExtra("rate", 48_000).putExtra("buffer", 250)
                .putExtra("location", renderer.location).putExtra("protocol", "DLNA").putExtra("hls", false)
            val controller = Robolectric.buildService(WifiMasterService::class.java, intent).create().startCommand(0, 1)
            assertTrue(WifiMasterService.state.value.active)
            val end = System.currentTimeMillis() + 10_000
            while (WifiMasterService.state.value.status == "Checking receiver…" && System.currentTimeMillis() < end) Thread.sleep(20)
            ShadowLooper.idleMainLooper()
            assertEquals("No usable AVTransport", WifiMasterService.state.value.status)
            assertTrue(shadowOf(controller.get()).isStoppedBySelf)
            controller.destroy()
            assertFalse(WifiMasterService.state.value.active)
            assertFalse(renderer.playing)
        }
    }
}
