/*
 * Watches whether a served-byte counter keeps growing and spaces out retries of a failing control
 * action; every method takes the caller's millisecond clock, and started() resets all state.
 */
package com.talvavel.breakmonster;

/** Media watchdog with backoff for failed control attempts. */
public final class WifiLinkHealth {
    private static final long STALL_MS = 15_000L;
    private static final long FIRST_RETRY_MS = 5_000L;
    private long lastBytes, mediaAt, nextControlAt;
    private int controlFailures;

    public void started(long nowMs) {
        lastBytes = 0L;
        mediaAt = nowMs;
        nextControlAt = nowMs;
        controlFailures = 0;
    }

    public boolean observeMedia(long nowMs, long servedBytes) {
        // Only a strictly larger total counts, so a counter that stalls or restarts lower leaves
        // mediaAt unchanged.
        if (servedBytes <= lastBytes) return false;
        lastBytes = servedBytes;
        mediaAt = nowMs;
        return true;
    }

    public long mediaAgeMs(long nowMs) {
        return Math.max(0L, nowMs - mediaAt);
    }

    public boolean mediaExpired(long nowMs) {
        return mediaAgeMs(nowMs) > STALL_MS;
    }

    public boolean controlAllowed(long nowMs) {
        return nowMs >= nextControlAt;
    }

    public void controlSucceeded() {
        controlFailures = 0;
        nextControlAt = 0L;
    }

    public void controlFailed(long nowMs) {
        // The wait grows five seconds per consecutive failure, capped at six failures: 5 s, 10 s,
        // up to 30 s; controlSucceeded() sets nextControlAt to 0, so the next attempt is allowed
        // at once.
        controlFailures = Math.min(6, controlFailures + 1);
        nextControlAt = nowMs + FIRST_RETRY_MS * controlFailures;
    }
}
