/*
 * Turns license request outcomes and license state into user-facing text and screen choices.
 * teraLicenseError maps a request path, status code and error string to a message, and
 * teraLicenseDestination picks a screen from activation state. The remaining helpers count trial
 * days and check whether a checkout took effect.
 */
package com.talvavel.breakmonster

internal const val TERA_NO_PURCHASE =
    "There is no confirmed purchase on this device yet. You can choose a plan or enter an activation code."
internal const val TERA_NETWORK_ERROR =
    "TERAPHON cannot check the license status right now. Check your internet connection and try again."
internal const val TERA_ACTIVATION_SUCCESS =
    "TERAPHON was successfully activated on this device."

/**
 * Only exact combinations of path, code and error text get specific wording; any other case falls
 * back to the network message, including a 404 with different error text.
 */
internal fun teraLicenseError(path: String, code: Int, error: String?): String = when {
    path == "portal" && code == 404 && error == "No verified TERAPHON purchase for this installation" ->
        TERA_NO_PURCHASE
    path == "activation-code" && code == 404 && error == "No active paid TERAPHON license on this device" ->
        TERA_NO_PURCHASE
    path == "activate" && code == 409 -> "All three device slots are in use."
    code == 403 && path in setOf("activate", "devices", "release") ->
        "The activation code is invalid or the license has expired."
    code == 400 && path in setOf("activate", "devices", "release") ->
        "Enter a valid TP1 activation code."
    path == "release" && code == 404 && error == "Device no longer registered" ->
        "This device is no longer registered."
    else -> TERA_NETWORK_ERROR
}

const val TERA_PLANS_COPY =
    "Seven days free, no card required. Then choose a monthly plan for €3.50, yearly for €30 or lifetime for €60. One license supports up to three Android devices."

const val TERA_TRIAL_COPY =
    "Your free trial is active. Remaining: %s days. You can continue for free or choose a TERAPHON plan."

internal fun teraLicenseDestination(active: Boolean, entitlement: String, plan: String) = when {
    // Branches are checked top-down: an inactive or trial state goes to plans even when the plan
    // is lifetime, and lifetime wins over a monthly or yearly plan.
    !active || entitlement == "trial" -> TeraLicenseDestination.PLANS
    entitlement == "lifetime" || plan == "lifetime" -> TeraLicenseDestination.LIFETIME
    plan == "monthly" || plan == "yearly" -> TeraLicenseDestination.PORTAL
    entitlement == "paid" || entitlement == "grace" -> TeraLicenseDestination.RESOLVE_SUBSCRIPTION
    else -> TeraLicenseDestination.UNAVAILABLE
}

internal fun teraTrialDays(validUntil: Long, now: Long): Long {
    val remaining = (validUntil - now).coerceAtLeast(0)
    // With values in milliseconds, a partial day rounds up: 1.5 days left gives 1 + 1 = 2. A
    // validUntil in the past is clamped to 0 and gives 0.
    return remaining / 86_400_000 + if (remaining % 86_400_000 > 0) 1 else 0
}

/**
 * Confirmed only when the requested plan is active and its expiry is later than baseline, so an
 * unchanged expiry on the same plan does not count.
 */
internal fun teraCheckoutConfirmed(
    requested: String,
    baseline: Long,
    active: Boolean,
    plan: String,
    expiry: Long,
) = active && plan == requested && expiry > baseline
