/*
 * Decides when to push Cast metadata for a key, treating the receiver's reported title as
 * confirmation. Callers query shouldSend on each update, then report sent or rejected. An
 * unconfirmed send past its verify window counts as a failure. Failures push the next attempt back
 * exponentially, and a new key clears all progress.
 */
package com.talvavel.breakmonster

/**
 * Receiver state is the source of truth for sparse Cast updates.
 *
 * This state machine sends only when the receiver needs the desired metadata
 * and backs off after failures.
 */
class CastMetadataSyncPolicy {
    private var desiredKey: String? = null
    private var verifiedKey: String? = null
    private var awaitingKey: String? = null
    private var verifyDeadlineMs: Long = 0
    private var retryAtMs: Long = 0
    var failedAttempts = 0
        private set

    fun shouldSend(
        key: String,
        receiverHasTitle: Boolean,
        nowMs: Long,
    ): Boolean {
        if (key != desiredKey) {
            desiredKey = key
            verifiedKey = null
            awaitingKey = null
            retryAtMs = 0
            failedAttempts = 0
        }

        if (receiverHasTitle) {
            verifiedKey = key
            awaitingKey = null
            retryAtMs = 0
            failedAttempts = 0
            return false
        }

        // A key that was verified but whose title has since vanished is resent at once, without
        // backoff.
        if (verifiedKey == key) {
            verifiedKey = null
            retryAtMs = nowMs
        }

        if (awaitingKey == key) {
            // While inside the verify window, wait instead of resending.
            if (nowMs < verifyDeadlineMs) return false
            fail(key, nowMs)
        }

        return nowMs >= retryAtMs
    }

    fun sent(key: String, nowMs: Long) {
        // Sends for a superseded key are ignored.
        if (key != desiredKey) return
        awaitingKey = key
        verifyDeadlineMs = nowMs + METADATA_VERIFY_TIMEOUT_MS
    }

    fun rejected(key: String, nowMs: Long) = fail(key, nowMs)

    private fun fail(key: String, nowMs: Long) {
        if (key != desiredKey) return
        if (awaitingKey == key) awaitingKey = null
        failedAttempts = (failedAttempts + 1).coerceAtMost(32)
        retryAtMs = nowMs + backoffMs(failedAttempts)
    }

    fun reset() {
        desiredKey = null
        verifiedKey = null
        awaitingKey = null
        verifyDeadlineMs = 0
        retryAtMs = 0
        failedAttempts = 0
    }

    companion object {
        private const val BASE_BACKOFF_MS: Long = 1_000
        private const val MAX_BACKOFF_MS: Long = 30_000
        private const val METADATA_VERIFY_TIMEOUT_MS: Long = 4_000

        private fun backoffMs(failedAttempts: Int): Long {
            // Delay doubles from one second: attempt 1 gives 1000, attempt 3 gives 4000, and
            // attempt 5 or later gives 16000.
            val exponent = (failedAttempts - 1).coerceIn(0, 4)
            return (BASE_BACKOFF_MS shl exponent).coerceAtMost(MAX_BACKOFF_MS)
        }
    }
}
