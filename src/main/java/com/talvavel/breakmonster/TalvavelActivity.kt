/*
 * Hosts the app's Compose screen and routes deep links into it. onCreate runs startup steps in a
 * fixed order, and a pending crash report can show a native screen and return before any UI or
 * commerce objects exist. Otherwise it builds TeraCommerce and TeraUpdateManager, passes the Pro
 * state to the playback service and sets up the themed Compose tree. View intents from launch and
 * onNewIntent go two ways: save-playlist links become the observable incomingCloudUri, and
 * purchase links go to TeraCommerce.
 */
package com.talvavel.breakmonster

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

class TalvavelActivity : ComponentActivity() {
    private val model: BreakMonsterModel by viewModels()
    internal lateinit var teraCommerce: TeraCommerce
    /**
     * Compose state, so each assignment recomposes TalvavelApp, which receives it; only this class
     * can write it.
     */
    var incomingCloudUri by mutableStateOf<Uri?>(null)
        private set

    internal lateinit var teraUpdater: TeraUpdateManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLanguage.initialize(this)
        WifiLocalMonitor.recoverIfIdle(this)
        TalvavelStartupTrace.mark(applicationContext, "MUSIC_ACTIVITY_ON_CREATE")
        TalvavelCrashRecovery.install(applicationContext)
        TalvavelStartupTrace.mark(applicationContext, "MUSIC_BEFORE_BLACKBOX")
        BlackBox.initialize(applicationContext)
        TalvavelStartupTrace.mark(applicationContext, "MUSIC_AFTER_BLACKBOX")
        // A report makes onCreate return here, so teraCommerce and teraUpdater stay uninitialized;
        // the screen's callback resets the report and recreates the activity.
        TalvavelCrashRecovery.report(applicationContext)?.let {
            TalvavelCrashRecovery.renderNativeScreen(this, it) { TalvavelCrashRecovery.reset(applicationContext); recreate() }
            return
        }
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )
        window.statusBarColor = Color.rgb(23, 63, 49)
        window.navigationBarColor = Color.rgb(12, 16, 20)
        teraCommerce = TeraCommerce(this).also { it.start() }
        teraUpdater = TeraUpdateManager(this)
        TalvavelStartupTrace.mark(applicationContext, "MUSIC_BEFORE_SET_PRO_ACCESS")
        // Read once, just after start(), from teraCommerce.active.
        BreakPlaybackService.setProAccess(teraCommerce.active)
        TalvavelStartupTrace.mark(applicationContext, "MUSIC_BEFORE_CLOUD_INTENT")
        receiveCloud(intent)
        TalvavelStartupTrace.mark(applicationContext, "MUSIC_BEFORE_SET_CONTENT")
        setContent {
            val monsterRunning = WifiMasterService.state.collectAsState().value.active
            // Keep the screen on while the Wi-Fi master runs; only clear the flag if it was not already set
            DisposableEffect(monsterRunning) {
                val wasAlreadyKeepingScreenOn = (window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
                if (monsterRunning) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                // The effect restarts when monsterRunning changes, and the old effect is disposed
                // first. For example, true then false clears the flag only if it was not set
                // before the true run began.
                onDispose { if (monsterRunning && !wasAlreadyKeepingScreenOn) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
            }
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = TeraAccent,
                    onPrimary = TeraBackground,
                    background = TeraBackground,
                    onBackground = TeraText,
                    surface = TeraSurface,
                    onSurface = TeraText
                ),
                typography = Typography()
            ) {
                val currentDensity = LocalDensity.current
                // On small screens font scaling is capped at 1; popups still get the unmodified density
                val safeDensity = if (LocalConfiguration.current.smallestScreenWidthDp < 600) Density(currentDensity.density, currentDensity.fontScale.coerceAtMost(1f)) else currentDensity
                // For example, a 360dp-wide phone with fontScale 1.3 gives content a fontScale of
                // 1.0 while popups keep 1.3; at 600dp or wider both get the same density.
                CompositionLocalProvider(LocalDensity provides safeDensity, LocalTeraPopupDensity provides currentDensity) {
                    Surface(color = TeraBackground, contentColor = TeraText) {
                        TalvavelApp(model, incomingCloudUri, ::consumeCloud, teraUpdater)
                        TeraCommercePopups(teraCommerce)
                    }
                }
            }
        }
        TalvavelStartupTrace.mark(applicationContext, "MUSIC_SET_CONTENT_RETURNED")
        // Skipped on recreation, so a restored activity holding the same launch intent does not
        // confirm the purchase a second time.
        if (savedInstanceState == null) receivePurchase(intent)
    }

        override fun onResume() {
        super.onResume()
        // Guards are needed because the crash-recovery return in onCreate leaves these lateinit
        // fields unset.
        if (::teraCommerce.isInitialized) teraCommerce.onReturnToApp()
        if (::teraUpdater.isInitialized) teraUpdater.onResume()
    }

        override fun onDestroy() {
        if (::teraCommerce.isInitialized) teraCommerce.close()
        if (::teraUpdater.isInitialized) teraUpdater.close()
        super.onDestroy()
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent as the current one before both handlers read it.
        setIntent(intent)
        receiveCloud(intent)
        receivePurchase(intent)
    }

    private fun receivePurchase(intent: Intent?) {
        if (!::teraCommerce.isInitialized || intent?.action != Intent.ACTION_VIEW) return
        val uri = intent.data ?: return
        if (uri.scheme != "talvavel" || uri.host != "purchase" || uri.userInfo != null || uri.port != -1 || uri.query != null || uri.fragment != null || uri.pathSegments.size != 1) return
        val plan = uri.pathSegments.single()
        if (plan !in setOf("monthly", "yearly", "lifetime")) return
        // Clearing the data stops this intent from confirming again. The confirmation is posted,
        // so it runs later on the UI thread rather than inside the intent callback.
        intent.data = null
        window.decorView.post { teraCommerce.confirmWebsitePurchase(plan) }
    }

    private fun receiveCloud(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        val uri = intent.data ?: return
        if (uri.host.equals("save-playlist", ignoreCase = true) &&
            (uri.scheme.equals("brakemonster", ignoreCase = true) || uri.scheme.equals("talvavel", ignoreCase = true))
        ) {
            incomingCloudUri = uri.buildUpon().scheme("brakemonster").build()
        }
    }

    private fun consumeCloud() {
        // Passed to TalvavelApp as the callback that clears the pending link.
        incomingCloudUri = null
    }
}
