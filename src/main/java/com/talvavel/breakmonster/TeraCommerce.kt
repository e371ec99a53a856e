/*
 * Tracks one activity's license as Compose state, backed by shared preferences and refreshed from
 * an HTTPS license service. refresh() fetches under licenseLock, validates the reply and stores
 * it. readCached() then rebuilds the license fields from the stored values, so online and offline
 * results share one derivation. Checkout and account management run through billingAction, which
 * opens a creem.io page; a checkout also records checkout_* keys that onReturnToApp polls. start()
 * loads the cache and begins a 15-minute poll, and close() cancels every coroutine of the scope.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Plan ids accepted for checkout; confirmWebsitePurchase and beginCheckout ignore any plan that is
 * not a key here.
 */
val teraPlanLabels = mapOf(
    "monthly" to "MONTHLY  ·  3,50 € / month",
    "yearly" to "YEARLY  ·  30 € / year",
    "lifetime" to "LIFETIME  ·  60 € one-time",
)

class TeraCommerce(private val activity: ComponentActivity) {
    // Fixed to true here; when false, readCached grants a development entitlement without
    // contacting the service.
    private val enabled = true
    private val api = ServerSettings.address("https://license-service.example/v1").trimEnd('/')
    // Only an https base counts as configured; otherwise start, refresh, onReturnToApp and
    // billingAction stop early and send throws.
    private val configured = api.startsWith("https://")
    private val prefs = activity.getSharedPreferences("teraphon_commerce_v1", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val licenseLock = Mutex()
    private var billingJob: Job? = null
    private var returnJob: Job? = null
    // One day in milliseconds, 86,400,000.
    private val day = 24L * 60L * 60_000L
    // A cached license is trusted offline only for this long after the last confirmation.
    private val offlineLimit = 3L * day
    private val identityPrefs = activity.getSharedPreferences("teraphon_license_identity", Context.MODE_PRIVATE)
    // Bearer credential for every request. The identity store wins and the commerce store is a
    // fallback, but only 64 lowercase hex characters are kept; anything else is replaced by 32
    // random bytes in hex. commit() is checked so a token that failed to save throws instead of
    // silently changing on the next launch. The old copy in prefs is removed only after that.
    private val token = run {
        val stored = identityPrefs.getString("device_token", null)
            ?: prefs.getString("device_token", null)
        val valid = stored?.takeIf { it.matches(Regex("[a-f0-9]{64}")) }
            ?: ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        check(identityPrefs.edit().putString("device_token", valid).commit())
        prefs.edit().remove("device_token").apply()
        valid
    }
    // Hashed device id sent with license requests so a trial stays bound to the device.
    private val trialFingerprint by lazy {
        // A missing or blank id, or the one excluded literal, yields null, and then no trial
        // header is sent.
        val androidId = Settings.Secure.getString(
            activity.contentResolver,
            Settings.Secure.ANDROID_ID
        )?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" }
            ?: return@lazy null
        MessageDigest.getInstance("SHA-256")
            .digest("TERAPHON_TRIAL_V1|${activity.packageName}|$androidId".toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    // Thrown by send for any non-200 reply, carrying the path, HTTP status and the body's error
    // field for teraLicenseError.
    private data class ApiFailure(val path: String, val status: Int, val error: String?) : Exception()

    fun errorText(error: Exception): String =
        if (error is ApiFailure) teraLicenseError(error.path, error.status, error.error)
        else "TERAPHON cannot check the license status right now. Check your internet connection and try again."

    // Observable state written only by this class, except actionPending, which same-module code
    // may also set.
    var active by mutableStateOf(!enabled)
        private set
    var entitlementType by mutableStateOf(if (enabled) "free" else "development")
        private set
    var plan by mutableStateOf("")
        private set
    var validUntil by mutableStateOf(0L)
        private set
    var expired by mutableStateOf(false)
        private set
    var canceled by mutableStateOf(false)
        private set
    var connectionProblem by mutableStateOf(false)
        private set
    var refreshing by mutableStateOf(false)
        private set
    var deviceUsage by mutableStateOf<TeraDeviceUsage?>(null)
        private set
    fun trialDays(): Long = teraTrialDays(validUntil, System.currentTimeMillis())
    var popup by mutableStateOf<TeraCommercePopup?>(null)
        private set
    var message by mutableStateOf("TERAPHON" to "")
        private set
    var selectedPlan by mutableStateOf("")
        private set
    var actionPending by mutableStateOf(false)
        internal set

    // Runs send on the IO dispatcher; every failure, including ApiFailure, reaches the caller.
    suspend fun deviceRequest(path: String, data: JSONObject?): JSONObject =
        withContext(Dispatchers.IO) { send(path, data) }

    // True only when the refresh succeeds and the entitlement is purchased; device usage then
    // loads in a separate coroutine the caller does not wait for.
    suspend fun activateConfirmed(): Boolean =
        (refresh() && isPurchased()).also { if (it) scope.launch { loadDeviceUsage() } }

    // The pending flag is set while the action runs. Cancellation is rethrown, other errors become
    // a NETWORK ERROR message, and the flag is cleared in every case. The job is not kept, so
    // dismiss cannot cancel it.
    fun launchDeviceAction(action: suspend () -> Unit) {
        scope.launch {
            actionPending = true
            try {
                action()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                showMessage("NETWORK ERROR", errorText(error))
            } finally {
                actionPending = false
            }
        }
    }

    // A trial is active but not purchased, so it gets no device usage and no canceled flag.
    fun isPurchased(): Boolean =
        active && entitlementType in setOf("paid", "lifetime", "grace")

    // Clears the cached license under the lock, then refreshes after the lock is released. refresh
    // takes licenseLock itself and Mutex is not reentrant, so calling it inside withLock would
    // suspend forever.
    suspend fun releaseCurrent() {
        licenseLock.withLock {
            prefs.edit()
                .putBoolean("active", false)
                .putLong("valid_until", 0)
                .putString("entitlement", "free")
                .remove("plan")
                .putLong("confirmed_at", 0)
                .apply()
            deviceUsage = null
        }
        refresh()
    }

    // The cache applies at once, but the loop's first server check comes 15 minutes later.
    fun start() {
        readCached()
        if (!configured) {
            if (enabled) connectionProblem = true
            return
        }
        scope.launch {
            while (isActive) {
                delay(15L * 60L * 1000L)
                refresh()
            }
        }
    }

    // After returning from a checkout, re-checks the license a few times until the purchase shows up.
    fun onReturnToApp() {
        if (!configured) return
        // Only one polling loop runs at a time; resumes while it is active are ignored.
        if (returnJob?.isActive == true) return
        returnJob = scope.launch {
            refresh()
            val started = prefs.getLong("checkout_started", 0)
            if (started == 0L) return@launch
            val elapsed = System.currentTimeMillis() - started
            // A checkout stamped over 15 minutes ago, or stamped in the future, is cleared without
            // polling.
            if (elapsed !in 0L..900_000L) {
                clearCheckout()
                return@launch
            }
            val requested = prefs.getString("checkout_plan", "").orEmpty()
            val baseline = prefs.getLong("checkout_baseline", 0)
            // The delays add up, so checks run about 0, 5, 15, 30 and 50 seconds after the first
            // refresh. If none confirms, the keys stay, and the next resume within the 15 minutes
            // polls again.
            for (wait in listOf(0L, 5_000L, 10_000L, 15_000L, 20_000L)) {
                if (wait > 0) {
                    delay(wait)
                    refresh()
                }
                // Stops when the stamp has changed, for example after beginCheckout recorded a
                // newer checkout.
                if (prefs.getLong("checkout_started", 0) != started) return@launch
                // State derived during a connection problem comes from the cache, so it never
                // confirms the purchase.
                if (!connectionProblem && teraCheckoutConfirmed(requested, baseline, active, plan, validUntil)) {
                    clearCheckout()
                    return@launch
                }
            }
        }
    }

    private fun clearCheckout() {
        prefs.edit()
            .remove("checkout_started")
            .remove("checkout_plan")
            .remove("checkout_baseline")
            .apply()
    }

    fun close() {
        scope.cancel()
    }

    private fun readCached() {
        if (!enabled) {
            active = true
            entitlementType = "development"
            BreakPlaybackService.setProAccess(true)
            return
        }
        val previousPlan = plan
        val now = System.currentTimeMillis()
        val confirmedAt = prefs.getLong("confirmed_at", 0)
        // The cache is trusted only if it was confirmed at most three days ago and the clock has
        // not moved back past that point. For example, a license confirmed four days ago reads as
        // inactive even when valid_until is weeks away.
        val trustedTimeAvailable = confirmedAt > 0 &&
            now >= confirmedAt &&
            now - confirmedAt <= offlineLimit
        validUntil = prefs.getLong("valid_until", 0)
        active = prefs.getBoolean("active", false) && trustedTimeAvailable && now < validUntil
        // An inactive license always reads as the free entitlement and plan.
        entitlementType = if (active) prefs.getString("entitlement", "paid").orEmpty() else "free"
        // A blank stored plan falls back to the entitlement name for trial or lifetime, and
        // otherwise stays blank.
        plan = if (active) prefs.getString("plan", "").orEmpty().ifBlank {
            entitlementType.takeIf { it == "trial" || it == "lifetime" }.orEmpty()
        } else "free"
        // Expired when the server flagged it, or when a license stored as active has a valid_until
        // between 1 and now.
        expired = if (active) false else prefs.getBoolean("expired", false) ||
            (validUntil in 1..now && prefs.getBoolean("active", false))
        canceled = isPurchased() && prefs.getBoolean("subscription_canceled", false)
        // Device usage belongs to one purchased plan, so it is dropped when the plan changes or no
        // purchase remains.
        if (plan != previousPlan || !isPurchased()) deviceUsage = null
        BreakPlaybackService.setProAccess(active)
    }

    // Blocking network call; every caller here runs it on Dispatchers.IO.
    internal fun send(path: String, body: JSONObject? = null): JSONObject {
        require(configured) { "TERAPHON commerce service is not configured." }
        val url = URL("$api/$path")
        require(url.protocol == "https" && url.userInfo == null)
        val connection = (url.openConnection() as HttpsURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            // Redirects are not followed, so a 3xx arrives as a non-200 status and becomes
            // ApiFailure.
            instanceFollowRedirects = false
        }
        return try {
            connection.apply {
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
                // The trial fingerprint goes only to the license endpoint, whatever its query
                // string.
                if (path.substringBefore('?') == "license")
                    trialFingerprint?.let { setRequestProperty("X-Tera-Trial-Device", it) }
                if (body != null) {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
            }
            // A body turns the request into a JSON POST; without one it stays the default GET.
            if (body != null) connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = connection.responseCode
            val returned = (if (status == 200) connection.inputStream else connection.errorStream)?.use { input ->
                val output = ByteArrayOutputStream()
                val chunk = ByteArray(4_096)
                // Reads 4,096-byte chunks until more than 65,536 bytes are held, then drops an
                // oversized body entirely. A 70,000-byte reply stops at 69,632 bytes and becomes
                // null, while exactly 65,536 bytes is kept.
                while (output.size() <= 65_536) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    output.write(chunk, 0, read)
                }
                output.toByteArray()
            }?.takeIf { it.size <= 65_536 }
            // A missing, oversized or unparsable body becomes null.
            val json = returned?.let { runCatching { JSONObject(it.toString(Charsets.UTF_8)) }.getOrNull() }
            // Any non-200 status throws, even without JSON; a 200 without valid JSON fails
            // requireNotNull.
            if (status != 200) throw ApiFailure(path, status, json?.optString("error"))
            requireNotNull(json)
        } finally {
            // Runs on success and on every exception.
            connection.disconnect()
        }
    }

    // Fetches the license under licenseLock so refreshes and releaseCurrent never interleave.
    // Returns true only when a valid reply was stored.
    private suspend fun refresh(startTrial: Boolean = false): Boolean = licenseLock.withLock {
        if (!configured) {
            connectionProblem = enabled
            return@withLock false
        }
        val response = try {
            withContext(Dispatchers.IO) {
                send(if (startTrial) "license?trial=start" else "license?trial=read")
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            null
        }
        if (response == null) {
            readCached()
            connectionProblem = true
            return@withLock false
        }
        try {
            val now = System.currentTimeMillis()
            val nextActive = response.getBoolean("active")
            val nextPlan = response.getString("plan")
            val nextType = response.getString("entitlementType")
            // The end time comes from LicenseValidity.confirmedPaidUntil; an active license must
            // end after now.
            val nextValidUntil = LicenseValidity.confirmedPaidUntil(
                nextActive,
                nextPlan,
                response.opt("validUntil"),
                now
            )
            require(!nextActive || nextValidUntil > now)
            // Only these type and plan pairs pass, for example paid with monthly or yearly, and
            // trial with trial. A free reply must say free for both. Any other pair is rejected
            // like a malformed reply.
            val validState = if (nextActive) when (nextType) {
                "paid", "grace" -> nextPlan == "monthly" || nextPlan == "yearly"
                "trial" -> nextPlan == "trial"
                "lifetime" -> nextPlan == "lifetime"
                else -> false
            } else nextType == "free" && nextPlan == "free"
            require(validState)
            // expired is set only by the two exact status texts, while canceled matches by prefix.
            val result = response.optString("status")
            // Stored before readCached runs, so new state passes the same offline rules, and
            // confirmed_at restarts the three-day window.
            prefs.edit()
                .putBoolean("active", nextActive)
                .putLong("valid_until", nextValidUntil)
                .putLong("confirmed_at", now)
                .putString("entitlement", nextType)
                .putString("plan", nextPlan)
                .putBoolean("expired", result == "Trial expired" || result == "7-day trial ended")
                .putBoolean("subscription_canceled", result.startsWith("Canceled"))
                .apply()
            readCached()
            connectionProblem = false
            showTrialWelcomeOnce()
            true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Missing fields or a rejected pair leave the stored cache untouched and report a
            // connection problem.
            readCached()
            connectionProblem = true
            false
        }
    }

    fun startTrial() {
        // Ignored while active, after expiry, or during another refresh; refreshing is cleared
        // even if the coroutine is cancelled.
        if (active || expired || refreshing) return
        refreshing = true
        scope.launch {
            try {
                if (!refresh(startTrial = true)) showMessage(
                    "NETWORK ERROR",
                    "TERAPHON cannot check the license status right now. Check your internet connection and try again."
                ) else if (active) popup = TeraCommercePopup.TRIAL
            } finally {
                refreshing = false
            }
        }
    }

    fun refreshFromUi() {
        if (refreshing) return
        refreshing = true
        scope.launch {
            try {
                if (refresh()) loadDeviceUsage()
                else showMessage(
                    "NETWORK ERROR",
                    "TERAPHON cannot check the license status right now. Check your internet connection and try again."
                )
            } finally {
                refreshing = false
            }
        }
    }

    suspend fun loadDeviceUsage() {
        if (!isPurchased()) return
        // The plan is captured before the request. A reply is dropped if the plan changed or the
        // purchase ended meanwhile, and a failure clears usage only while the plan is unchanged.
        val requestedPlan = plan
        try {
            val access = withContext(Dispatchers.IO) { send("activation-code") }
            if (isPurchased() && requestedPlan == plan)
                deviceUsage = TeraDeviceUsage.from(access)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            if (plan == requestedPlan) deviceUsage = null
        }
    }

    private fun showTrialWelcomeOnce() {
        // The trial popup shows only once, remembered in prefs, and only while the activity is
        // resumed and no other popup is open. The flag is written only after the popup is set, so
        // a skipped attempt retries on the next successful refresh.
        if (popup != null || entitlementType != "trial" || !active) return
        if (prefs.getBoolean("trial_welcome_shown", false)) return
        if (activity.isFinishing || activity.isDestroyed ||
            !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) return
        popup = TeraCommercePopup.TRIAL
        prefs.edit().putBoolean("trial_welcome_shown", true).apply()
    }

    private fun openVerifiedCreem(url: String) {
        val parsed = URI(url)
        val host = parsed.host.orEmpty().lowercase()
        // Opens only https links on creem.io or its subdomains, with no user info and no explicit
        // port. Anything else throws, which billingAction shows as an error message.
        require(
            parsed.scheme == "https" && parsed.userInfo == null &&
                parsed.port == -1 && (host == "creem.io" || host.endsWith(".creem.io"))
        )
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(parsed.toASCIIString())))
    }

    fun showMessage(title: String, body: String) {
        message = title to body
        popup = TeraCommercePopup.MESSAGE
    }

    fun dismiss() {
        // Cancelling the billing job clears actionPending through its finally block.
        billingJob?.cancel()
        popup = null
    }
    fun showStatus() { popup = TeraCommercePopup.STATUS }
    fun showActivation() { popup = TeraCommercePopup.ACTIVATION }
    fun choosePlan() { popup = TeraCommercePopup.PLANS }

    fun requirePro(feature: String) {
        // Does nothing when active; otherwise it explains the connection problem or opens the
        // status card.
        if (!active) {
            if (connectionProblem) showMessage(
                "TERAPHON · " + AppLanguage.text(feature),
                "TERAPHON cannot check the license status right now. Check your internet connection and try again."
            ) else showStatus()
        }
    }

    fun confirmWebsitePurchase(plan: String) {
        if (!teraPlanLabels.containsKey(plan) || activity.isFinishing || activity.isDestroyed || actionPending) return
        selectedPlan = plan
        popup = TeraCommercePopup.CONFIRM_PLAN
    }

    fun beginCheckout() {
        val plan = selectedPlan
        if (!teraPlanLabels.containsKey(plan)) return
        billingAction {
            val checkout = withContext(Dispatchers.IO) { beginCheckoutResult(plan) }
            // The checkout is recorded only after the browser was opened, and any old return poll
            // is cancelled first so it cannot act on the new stamp.
            openVerifiedCreem(checkout.getString("url"))
            returnJob?.cancel()
            // The baseline is the current validUntil when buying the plan that is already
            // purchased, and 0 otherwise; onReturnToApp passes it to teraCheckoutConfirmed.
            prefs.edit()
                .putLong("checkout_started", System.currentTimeMillis())
                .putString("checkout_plan", plan)
                .putLong("checkout_baseline", if (isPurchased() && this@TeraCommerce.plan == plan) validUntil else 0)
                .apply()
            popup = null
        }
    }

    fun manage() {
        // Local destinations open a popup directly, while PORTAL and RESOLVE_SUBSCRIPTION go
        // online through billingAction.
        when (teraLicenseDestination(active, entitlementType, plan)) {
            TeraLicenseDestination.PLANS -> choosePlan()
            TeraLicenseDestination.LIFETIME -> popup = TeraCommercePopup.LIFETIME
            TeraLicenseDestination.PORTAL, TeraLicenseDestination.RESOLVE_SUBSCRIPTION -> billingAction {
                // RESOLVE_SUBSCRIPTION needs a fresh license first. The destination is then
                // computed again, because refresh may change active, entitlementType or plan.
                if (teraLicenseDestination(active, entitlementType, plan) ==
                    TeraLicenseDestination.RESOLVE_SUBSCRIPTION &&
                    !refresh()
                ) {
                    showMessage(
                        "NETWORK ERROR",
                        "TERAPHON cannot check the license status right now. Check your internet connection and try again."
                    )
                    return@billingAction
                }
                val access = when (teraLicenseDestination(active, entitlementType, plan)) {
                    TeraLicenseDestination.PLANS -> {
                        choosePlan()
                        return@billingAction
                    }
                    TeraLicenseDestination.LIFETIME -> {
                        popup = TeraCommercePopup.LIFETIME
                        return@billingAction
                    }
                    TeraLicenseDestination.PORTAL -> withContext(Dispatchers.IO) { managePortalResponse() }
                    else -> {
                        // A subscription still unresolved after the refresh is reported instead of
                        // opening anything.
                        showMessage(
                            "NETWORK ERROR",
                            "TERAPHON cannot check the license status right now. Check your internet connection and try again."
                        )
                        return@billingAction
                    }
                }
                openVerifiedCreem(access.getString("url"))
                popup = null
            }
            TeraLicenseDestination.UNAVAILABLE -> showMessage(
                "NETWORK ERROR",
                "TERAPHON cannot check the license status right now. Check your internet connection and try again."
            )
        }
    }

    private fun billingAction(action: suspend () -> Unit) {
        // Only one billing action runs at a time. The job is kept so dismiss can cancel it, and
        // actionPending is cleared in finally on success, error or cancellation.
        if (actionPending) return
        if (!configured) return showMessage(
            "NETWORK ERROR", "TERAPHON cannot check the license status right now. Check your internet connection and try again."
        )
        actionPending = true
        billingJob = scope.launch {
            try {
                action()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                showMessage("NETWORK ERROR", errorText(error))
            } finally {
                actionPending = false
            }
        }
    }

}
