/*
 * Runs the audio-output dialog in Robolectric against loopback receivers and drives it with
 * Compose test actions. Most tests check the service-start intent the dialog produces, and two
 * tests also run WifiMasterService itself until it stops. A typical path is: click a receiver row,
 * grant RECORD_AUDIO, take the screen-capture consent activity the dialog started for result,
 * return a result, then read the started service's extras. A Network shadow forwards host lookups
 * to the JVM resolver and redirects connections for hosts in a shared map to loopback ports. That
 * map and the state flows of WifiMasterService and WifiCastController are static, so they outlive
 * a single test.
 */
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
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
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
import java.net.URL
import java.net.URLConnection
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
    /**
     * Android resolves a network's host names through libcore, which the JVM lacks; the JVM resolver stands in.
     * A player given a LAN address in [players] is reached on this machine's loopback, its port 80 on the stand-in's port.
     */
    @Implements(Network::class)
    class LanNetwork : ShadowNetwork() {
        /**
         * Goes straight to the JVM resolver, so the shadowed network's own identity plays no part
         * in the lookup.
         */
        @Implementation fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
        @Implementation fun openConnection(url: URL): URLConnection = players[url.host]?.let { port ->
            URL(url.protocol, "127.0.0.1", if (url.port == 80) port else url.port, url.file).openConnection()
        } ?: url.openConnection()
        /**
         * Lives in the companion, so entries persist across tests until cleared; the LinkPlay test
         * clears its entry at its end.
         */
        companion object { val players = mutableMapOf<String, Int>() }
    }

    /**
     * The rule owns no activity of its own; dialog() supplies one, and node lookups search the
     * content it sets.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** A Wi-Fi network whose /0 link address holds every address, so receivers on this machine's loopback are on the LAN. */
    @Before fun wifiLan() {
        // The shadow manager lets the test register a network, its capabilities and its link
        // properties directly.
        val manager = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(77)
        // Reported as a connected TYPE_WIFI network.
        manager.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // The shadow capabilities carry the Wi-Fi transport flag, matching the NetworkInfo type
        // above.
        manager.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        manager.setLinkProperties(network, LinkProperties().apply { interfaceName = "wlan0"; addLinkAddress(LinkAddress(InetAddress.getByName("10.0.0.2"), 0)) })
    }

    /**
     * setup() takes the activity through create, start and resume before the content is set. The
     * returned activity is the one whose shadow records the consent request started for result.
     * onDismiss does nothing, so the dialog stays up for the whole test.
     */
    private fun dialog(discovery: WifiDiscovery): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
            setContent { TalvavelAudioOutputDialog(onDismiss = {}, discovery = discovery) }
        }

    /**
     * Polls up to 20 s for any node containing the text, which lets a status such as "Receiver not
     * reachable: …" be matched by its tail; on timeout waitUntil throws and fails the test.
     */
    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun receiverByAddressIsRefusedWhereItsDescriptionIsReadAndAListedOneStartsTheService() {
        // Two receivers on separate loopback ports: one is typed by address, the other is
        // advertised. use closes both even when an assertion throws.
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
                // runOnIdle changes the device list on the UI thread once Compose is idle, so the
                // new row is composed before the click below.
                compose.runOnIdle { discovery.addDevice(advertised) }
                // Granted just before the click, so the flow that follows runs with the permission
                // already held.
                shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
                // The row is found by its address text, which the loopback address renders as
                // 127.0.0.1.
                compose.onNodeWithText("127.0.0.1").performClick()
                compose.waitForIdle()
                // Comparing components with createScreenCaptureIntent shows that the request
                // started for result is the screen-capture consent.
                val consent = shadowOf(activity).nextStartedActivityForResult
                assertEquals(app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent().component, consent.intent.component)
                // The data intent carries token=1, and the assertion on the "consent" extra checks
                // that this same data is passed through to the service.
                shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent().putExtra("token", 1))
                val start = shadowOf(app).nextStartedService
                assertEquals(WifiMasterService::class.java.name, start.component?.className)
                assertEquals(advertised.location, start.getStringExtra("location"))
                // The intent carries "DLNA" as its protocol even though the device was advertised
                // as BLUOS; the assertion pins that value.
                assertEquals("DLNA", start.getStringExtra("protocol"))
                assertEquals(1, start.getParcelableExtra<Intent>("consent")?.getIntExtra("token", 0))
                // The service takes the advertised receiver over once, by id.
                assertEquals(advertised, WifiVendorDiscovery.selected(start.getStringExtra("discovered_id")!!))
            }
        }
    }

    @Test
    fun rtpReceiverAddressStartsTheServiceWithProtocolRtp() {
        // An empty discovery with no listed receivers: the RTP path starts from a typed address
        // alone.
        val activity = dialog(WifiDiscovery())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithText("VLC (RTP)").performClick()
        compose.onNodeWithTag("rtp-ip").performTextInput("10.0.0.7")
        compose.onNodeWithText("STREAM RTP").performClick()
        compose.waitForIdle()
        val consent = shadowOf(activity).nextStartedActivityForResult
        // An empty data intent is enough to reach the service start; no extras of the consent are
        // checked here.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        val start = shadowOf(app).nextStartedService
        assertEquals("RTP", start.getStringExtra("protocol"))
        assertEquals("10.0.0.7", start.getStringExtra("rtp_host"))
    }

    @Test
    fun linkPlayRowFoundOverMdnsStreamsUpToTheAudioCapture() {
        ReceiverStandIn("LINKPLAY").use { player ->
            LanNetwork.players["10.0.0.9"] = player.port
            val activity = dialog(WifiDiscovery())
            // The dialog's LAN scan searches mDNS; the player answers as Android's NSD would.
            val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
            // The listener exists only once the dialog's scan has registered for this exact type,
            // trailing dot included, so calling earlier would find nothing to call.
            compose.waitUntil(20_000) { nsd.getDiscoveryListeners("_linkplay._tcp.").orEmpty().isNotEmpty() }
            val found = NsdServiceInfo().apply { serviceName = "LinkPlay-9"; serviceType = "_linkplay._tcp." }
            // single() fails if the dialog registered anything other than exactly one listener for
            // the type.
            nsd.getDiscoveryListeners("_linkplay._tcp.")!!.single().onServiceFound(found)
            // The shadow keys resolve listeners by the NsdServiceInfo the dialog passed, so the
            // same found object must be reused for the lookup.
            compose.waitUntil(10_000) { nsd.getResolveListeners(found).orEmpty().isNotEmpty() }
            // Host, port and the "fn" TXT attribute are set on that same object; "Kitchen player"
            // is then expected as the row's text.
            nsd.getResolveListeners(found)!!.single().onServiceResolved(found.apply {
                host = InetAddress.getByName("10.0.0.9"); port = 49_000; setAttribute("fn", "Kitchen player")
            })
            waitForText("Kitchen player")
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            compose.onNodeWithText("Kitchen player").performClick()
            compose.waitForIdle()
            val consent = shadowOf(activity).nextStartedActivityForResult
            // Unlike the other tests, the data carries a media-projection binder from consent(),
            // because this test goes on to run the service itself.
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, consent())
            val start = shadowOf(app).nextStartedService
            // The service is built from the exact intent the dialog started, then created and
            // given startCommand with flags 0 and startId 1.
            val service = Robolectric.buildService(WifiMasterService::class.java, start).create().startCommand(0, 1)
            val end = System.currentTimeMillis() + 10_000
            // The loop only sleeps, so the receiver check must move on off this thread; it gives
            // up after 10 s. Idling the main looper afterwards runs whatever the check posted
            // there.
            while (WifiMasterService.state.value.status == "Checking receiver…" && System.currentTimeMillis() < end) Thread.sleep(20)
            ShadowLooper.idleMainLooper()
            // The player answered getStatusEx as LinkPlay and is driven through its own API. Robolectric cannot register
            // the audio policy that captures this app's playback, so the service stops there, before telling it to play.
            val state = WifiMasterService.state.value
            // Comparing pairs reports both the receiver's protocol and the service's protocol in
            // one failure message.
            assertEquals(WifiNetworkProtocol.LINKPLAY to "NETWORK", state.receiver?.advertisedProtocol to state.protocol)
            assertEquals("Error: could not register audio policy", state.status)
            service.destroy()
            // Clears the shared map so that connections made in later tests are no longer
            // redirected.
            LanNetwork.players.clear()
        }
    }

    @Test
    fun castNowPlayingChannelStopsWherePlayServicesAreNeeded() {
        // No receivers are needed: opening the dialog is what starts the Cast request.
        dialog(WifiDiscovery())
        // The dialog asks for the Cast context; with Play services' version in the manifest it now fails only at the
        // Cast module that Play services provides, which this machine lacks. That is where the channel stops: it opens
        // on a live load the receiver accepted (WifiCastController.load) and a track change reaches it through
        // WifiCastController.sourceChanged, both on a Cast session.
        val end = System.currentTimeMillis() + 20_000
        // Each pass idles the main looper so posted Cast work can run and set an error; the wait
        // gives up after 20 s.
        while (WifiCastController.state.value.error == null && System.currentTimeMillis() < end) { Thread.sleep(50); ShadowLooper.idleMainLooper() }
        assertTrue(WifiCastController.state.value.error.orEmpty().contains("cast.framework.dynamite"))
        assertTrue(WifiCastController.state.value.routes.isEmpty())
    }

    @Test
    fun networkDialogTestsTheListedReceiversOnThisMachine() {
        // The socket is bound to a free loopback port with a backlog of 8 but never accepts. A TCP
        // connect still completes once it is queued in the backlog, so a check that only connects
        // succeeds against it.
        ServerSocket(0, 8, InetAddress.getLoopbackAddress()).use { server ->
            val discovery = WifiDiscovery()
            // The device is added before dialog() runs, so it is listed from the start, which the
            // "1 available" text relies on.
            discovery.addDevice(WifiUpnp.advertisedDevice("linkplay:here:${server.localPort}", "This machine",
                InetAddress.getLoopbackAddress(), server.localPort, WifiNetworkProtocol.LINKPLAY))
            dialog(discovery)
            compose.onNodeWithText("NETWORK").performClick()
            waitForText("1 available")
            compose.onNodeWithText("TEST NETWORK").performClick()
            waitForText("Stable in test")
            // Runs after "Stable in test" has appeared, so the 3/3 figure is read from the
            // finished test.
            compose.onNodeWithText("3/3", substring = true).assertExists()
        }
    }

    /** Android's consent token: a binder whose projection lets audio be captured. */
    private fun consent(): Intent {
        // The proxy answers every IMediaProjection call from its return type alone: boolean
        // queries get true, ints get 0, and all else, including void and object results, gets
        // null.
        val projection = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
            when (method.returnType) {
                Boolean::class.javaPrimitiveType -> true
                Int::class.javaPrimitiveType -> 0
                else -> null
            }
        } as IMediaProjection
        // AIDL's Stub.asInterface tries queryLocalInterface first and uses a non-null result that
        // implements the interface, so the proxy is used in-process without any binder
        // transaction.
        val binder = object : Binder() {
            override fun queryLocalInterface(descriptor: String): IInterface = projection
        }
        // The binder goes under the extra key from which MediaProjectionManager takes the
        // projection out of a consent result.
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
    }

    @Test
    fun masterServiceStartedForADlnaRendererStopsWhereTheBlankDescriptionTagsStopIt() {
        // Here the service is started directly from a hand-built intent, with no dialog in the
        // path.
        ReceiverStandIn("DLNA").use { renderer ->
            val intent = Intent(app, WifiMasterService::class.java)
                .putExtra("consent", consent()).putExtra("rate", 48_000).putExtra("buffer", 250)
                .putExtra("location", renderer.location).putExtra("protocol", "DLNA").putExtra("hls", false)
            val controller = Robolectric.buildService(WifiMasterService::class.java, intent).create().startCommand(0, 1)
            // active is already true when startCommand returns, before the receiver check
            // finishes.
            assertTrue(WifiMasterService.state.value.active)
            val end = System.currentTimeMillis() + 10_000
            while (WifiMasterService.state.value.status == "Checking receiver…" && System.currentTimeMillis() < end) Thread.sleep(20)
            ShadowLooper.idleMainLooper()
            assertEquals("No usable AVTransport", WifiMasterService.state.value.status)
            // The service stopped itself; the destroy that follows is what clears active.
            assertTrue(shadowOf(controller.get()).isStoppedBySelf)
            controller.destroy()
            assertFalse(WifiMasterService.state.value.active)
            assertFalse(renderer.playing)
        }
    }
}
