/*
 * Reduces licence data to a paid-until time in epoch milliseconds: 0 means unpaid or expired, and
 * Long.MAX_VALUE means lifetime.
 */
package com.talvavel.breakmonster

import java.time.Instant

internal object LicenseValidity {
    fun confirmedPaidUntil(
        active: Boolean,
        plan: String?,
        rawUntil: Any?,
        nowMillis: Long
    ): Long {
        if (!active) return 0L
        if (plan == "lifetime") return Long.MAX_VALUE
        val paid = when (rawUntil) {
            is Number -> rawUntil.toLong()
            is String -> rawUntil.toLongOrNull()
                ?: runCatching { Instant.parse(rawUntil).toEpochMilli() }.getOrNull()
            else -> null
        }
        // A deadline at or before `nowMillis` counts as expired.
        return paid?.takeIf { it > nowMillis } ?: 0L
    }
}
