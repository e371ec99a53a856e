/*
 * Lists the places a license action can lead, including an unavailable case.
 */
package com.talvavel.breakmonster

internal enum class TeraLicenseDestination {
    PLANS,
    PORTAL,
    LIFETIME,
    RESOLVE_SUBSCRIPTION,
    UNAVAILABLE
}
