/*
 * Opens each overflow-menu popup from TalvavelActivity's start while LicenseServerStandIn and
 * UpdateServerStandIn run. It covers settings with licence status, language and row layout, the
 * help pages, the update check, a backup name clash, and the licence prompt that both CAST and a
 * Wi-Fi notice reach. Before the activity starts, the servers rule builds an update APK for
 * version code 2500000 with English notes and stores a backup tree URI in shared preferences. The
 * chain keeps folder, servers and activity in that order. Teardown selects English again, because
 * the settings test switches the app to German.
 */
package com.talvavel.breakmonster

import android.os.SystemClock
import android.content.Context
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.talvavel.breakmonster.stubs.LicenseServerStandIn
import com.talvavel.breakmonster.stubs.StandInTls
import com.talvavel.breakmonster.stubs.UpdateServerStandIn
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The overflow menu's SETTINGS, CAST and BACKUP / RESTORE, from the app's start, against the licence and update stand-ins. */
@RunWith(RobolectricTestRunner::class)
class TalvavelPopupsTest {
    /**
     * Outermost rule, so the APK and notes files exist before the servers rule needs them.
     */
    private val folder = TemporaryFolder()
    private val servers = object : ExternalResource() {
        lateinit var licence: LicenseServerStandIn
        lateinit var updates: UpdateServerStandIn
        override fun before() {
            StandInTls.trustStandIns()
            licence = LicenseServerStandIn()
            System.setProperty("breakmonster.server.https://license-service.example/v1", licence.address)
            // Release notes file in the same schema the update manager test uses, with one English
            // note.
            val notes = folder.newFile().apply {
                writeText("""{"schema":1,"releases":[{"versionCode":2500000,"notes":{"en":["Faster start."]}}]}""")
            }
            // Version code 2_500_000 is shown by the update test as 0.2.250 against the installed
            // 0.2.249.
            UpdateServerStandIn.buildApk(File(folder.root, "app-update.apk"), 2_500_000, notes)
            updates = UpdateServerStandIn(folder.root)
            System.setProperty("breakmonster.server.https://downloads.example/app-update.apk", "${updates.address}/app-update.apk")
            // Stores a tree URI under the authority test.tree, the same authority the backup test
            // registers its provider for.
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("teraphon_backup_folder", 0).edit()
                .putString("uri", DocumentsContract.buildTreeDocumentUri("test.tree", "root").toString()).commit()
        }
        override fun after() {
            licence.close()
            updates.close()
            // Undoes the language switch made by the settings test, whatever the test's outcome.
            AppLanguage.select(ApplicationProvider.getApplicationContext(), "en")
        }
    }
    private val compose = createAndroidComposeRule<TalvavelActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(folder).around(servers).around(compose)

    /**
     * The MENU label is read through AppLanguage, so the menu still opens after a language change;
     * each entry is found by its content description.
     */
    private fun menu(entry: String) {
        compose.onNodeWithContentDescription(AppLanguage.text("MENU")).performClick()
        compose.onNodeWithContentDescription(entry).performClick()
    }

    /**
     * Matches part of a label and searches the unmerged tree, so text inside merged rows is found;
     * the wait allows 30 s.
     */
    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun settingsShowTheRefusedLicenceAndLanguageChangesTheLabels() {
        // The start already shows the FREE licence that the licence server leaves in place.
        compose.onNodeWithContentDescription("TERAPHON license: FREE").assertIsDisplayed()
        menu("SETTINGS")
        waitForText("License status: Free")
        compose.onNodeWithText("LANGUAGE").performScrollTo().performClick()
        // Invokes the click action directly instead of a touch, so the option need not be on
        // screen.
        compose.onNodeWithText("Deutsch").performSemanticsAction(SemanticsActions.OnClick)
        waitForText("Lizenzstatus: Kostenlos")
        // The German labels prove the whole popup was rebuilt in the new language.
        compose.onNodeWithText("NACH UPDATES SUCHEN").performScrollTo().assertIsDisplayed()
    }

    @Test
    fun settingsBodyRowsStackWithoutOverlapping() {
        menu("SETTINGS")
        waitForText("License status: Free")
        // The HELP action's subtitle stands under its row.
        val rows = listOf("ACTIVATE CODE", "CONTACT", "TERABOOKS", "Version: 0.2.249", "CHECK FOR UPDATES").map {
            compose.onNodeWithText(it).getUnclippedBoundsInRoot()
        }
        // Checks each neighbouring pair, for example ACTIVATE CODE above CONTACT, with each upper
        // bottom edge at or above the lower top edge.
        rows.zipWithNext().forEach { (above, below) -> assertTrue("$above over $below", above.bottom <= below.top) }
    }

    @Test
    fun booksShowsTheHelpPagesFromTheSetAddress() {
        val help = "http://127.0.0.1:9/docs/help/"
        // Set after the activity has started, so the Books screen must read the address when it
        // opens.
        System.setProperty("breakmonster.server.https://studio.example/docs/help/", help)
        menu("Books")
        // Reads the URL Robolectric recorded for the first WebView found once Compose is idle.
        assertEquals(help, compose.runOnIdle { shadowOf(findWebView(compose.activity.window.decorView)!!).lastLoadedUrl })
    }

    @Test
    fun checkForUpdatesShowsTheStandInsNewerVersion() {
        menu("SETTINGS")
        compose.onNodeWithText("CHECK FOR UPDATES").performClick()
        waitForText("0.2.249 → 0.2.250")
        compose.onNodeWithText("TERAPHON UPDATE").assertIsDisplayed()
    }

    @Test
    fun aBackupIsSavedUnderTheFileNameTeraBackupNamingMakes() {
        // Registers the provider that serves the test.tree authority saved in preferences.
        Robolectric.setupContentProvider(BackupAndCloudTest.Tree::class.java, "test.tree")
        // The blank literals cut the first two letters and put "_" and " " between the others; that name is taken here.
        val taken = File(compose.activity.cacheDir, "tree/_   _ B _ a _ c _ k _ u _ p _.zip").apply { parentFile!!.mkdirs(); writeText("kept") }
        menu("Backup and restore")
        compose.onNodeWithText("SAVE").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("My Backup")
        // The second SAVE is the clickable confirm button; the first tap only opened the name
        // prompt.
        compose.onNode(hasText("SAVE") and hasClickAction()).performClick()
        // The taken name reopens the name prompt.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // The toast names the clashing file and asks for another name.
        assertEquals("SAVE FAILED: ${taken.name} already exists. Enter a different name.", ShadowToast.getTextOfLatestToast())
        // The existing file still holds its contents, so nothing was overwritten.
        assertTrue(taken.readText() == "kept")
    }

    @Test
    fun castAsksForTheLicenceTheStandInRefuses() {
        menu("Cast")
        // CAST opens the licence screen instead of the audio output panel.
        waitForText("TERAPHON · LICENSE")
        compose.onNodeWithText("License status: Free").assertIsDisplayed()
        compose.onNodeWithContentDescription("Close audio output").assertDoesNotExist()
    }

    @Test
    fun wifiNoticeNeedingAttentionOpensCastBehindTheLicence() {
        // The test plays the Wi-Fi service's part: its state with the notice a phone call raises (opened at once).
        @Suppress("UNCHECKED_CAST")
        val state = WifiMasterService::class.java.getDeclaredField("mutable").apply { isAccessible = true }.get(null) as MutableStateFlow<WifiMasterState>
        try {
            // A notice raised as if a call had just started, stamped with the current uptime.
            state.value = WifiMasterState(popupNotice = WifiCastPopupEvents().call(true, SystemClock.elapsedRealtime()))
            waitForText("TERAPHON · LICENSE")
            compose.onNodeWithContentDescription("Close audio output").assertDoesNotExist()
        } finally {
            // Puts back the default state so a later test does not see the notice.
            state.value = WifiMasterState()
        }
    }
}

/** The first WebView in [view]'s tree. */
internal fun findWebView(view: View): WebView? = view as? WebView
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }
