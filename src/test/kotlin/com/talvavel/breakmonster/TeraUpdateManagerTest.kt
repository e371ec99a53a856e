/*
 * Runs TeraUpdateManager against UpdateServerStandIn serving an APK built for a given version
 * code. managerServing writes release notes, builds the APK, starts the server, sets its address
 * and returns a fresh activity with its manager, so each test calls it once before stop() closes
 * the server. The newer-version test goes through check, download and install in turn, waiting for
 * each step's popup state. Because Robolectric cannot read the APK's signatures, the test supplies
 * the signer for both the installed package and the downloaded archive.
 */
package com.talvavel.breakmonster

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.activity.ComponentActivity
import com.talvavel.breakmonster.stubs.StandInTls
import com.talvavel.breakmonster.stubs.UpdateServerStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TeraUpdateManagerTest {
    @get:Rule val folder = TemporaryFolder()
    private val named = "breakmonster.server.https://downloads.example/app-update.apk"
    private lateinit var server: UpdateServerStandIn

    @After fun stop() { server.close(); System.clearProperty(named) }

    /**
     * The notes and the APK carry the same version code, so the check and the notes agree.
     */
    private fun managerServing(versionCode: Long): Pair<ComponentActivity, TeraUpdateManager> {
        val notes = folder.newFile().apply {
            writeText("""{"schema":1,"releases":[{"versionCode":$versionCode,"notes":{"en":["Faster start."]}}]}""")
        }
        UpdateServerStandIn.buildApk(File(folder.root, "app-update.apk"), versionCode, notes)
        server = UpdateServerStandIn(folder.root)
        StandInTls.trustStandIns()
        System.setProperty(named, "${server.address}/app-update.apk")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        return activity to TeraUpdateManager(activity)
    }

    private fun awaitMain(done: () -> Boolean) {
        // The download and install steps need the longer 30 s limit.
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        assertTrue(done())
    }

    @Test
    fun newerVersionIsDownloadedVerifiedAndHandedToTheInstaller() {
        val (activity, manager) = managerServing(2_500_000)
        manager.check(manual = true)
        // Waits until the check leaves both NONE and CHECKING, whatever state it ends in.
        awaitMain { manager.popup !in setOf(TeraUpdatePopupState.NONE, TeraUpdatePopupState.CHECKING) }
        assertEquals(TeraUpdatePopupState.AVAILABLE, manager.popup)
        assertEquals("0.2.249 → 0.2.250", manager.availableVersionLabel)
        assertEquals(listOf("Faster start."), manager.availableNotes.single().lines("en"))

        // Robolectric cannot collect APK signatures (the framework maps the file with a JDK-private
        // buffer), so the package manager is given the parsed archive plus the signer the stand-in used;
        // the installed app carries the same signer.
        val pm = activity.packageManager
        // Each call makes a new SigningInfo from the certificate StandInTls uses, so both packages
        // get the same signer in separate objects.
        val signers = { SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(StandInTls.certificate.encoded))) } }
        shadowOf(pm).getInternalMutablePackageInfo(activity.packageName).signingInfo = signers()
        // Archive info is registered for the path where the verified download is written.
        val target = File(activity.cacheDir, "teraphon-updates/TERAPHON-verified.apk")
        val parsed = pm.getPackageArchiveInfo(File(folder.root, "app-update.apk").path, 0)!!
        shadowOf(pm).setPackageArchiveInfo(target.path, parsed.apply { signingInfo = signers() })

        manager.download()
        awaitMain { manager.popup !in setOf(TeraUpdatePopupState.AVAILABLE, TeraUpdatePopupState.DOWNLOADING) }
        assertEquals(TeraUpdatePopupState.READY, manager.popup)
        // A progress of 100 confirms the download finished fully.
        assertEquals(100, manager.progress)

        // Without this permission the install step would not reach the package installer.
        shadowOf(pm).setCanRequestPackageInstalls(true)
        manager.install()
        // Waits for an installer session and for the notice to move past the verified message.
        awaitMain { pm.packageInstaller.allSessions.isNotEmpty() && manager.notice != "Official APK verified. Android will ask you to confirm installation." }
        assertEquals("Preparing Android installation…", manager.notice)
        assertEquals(activity.packageName, pm.packageInstaller.allSessions.single().appPackageName)
        // The session is for this app's own package, and the installer reports the install still
        // in progress.
        assertTrue(manager.installer.inProgress)
    }

    @Test
    fun sameVersionIsUpToDate() {
        // The served APK carries the installed version code, so the check finds nothing newer.
        val (_, manager) = managerServing(BuildConfig.VERSION_CODE.toLong())
        manager.check(manual = true)
        awaitMain { manager.popup !in setOf(TeraUpdatePopupState.NONE, TeraUpdatePopupState.CHECKING) }
        assertEquals(TeraUpdatePopupState.CURRENT, manager.popup)
        assertEquals("TERAPHON is up to date.", manager.notice)
    }
}
