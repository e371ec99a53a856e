package com.talvavel.breakmonster;

/** Tracks one pending connect attempt by generation token, with a timeout. */
public final class WifiCastConnectAttempt {
    public static final long TIMEOUT_MS = 60_000L;

    private long generation;
    private long startedAt;
    private boolean pending;

    public long begin(long nowMs) {
        pending = true;
        startedAt = nowMs;
        return ++generation;
    }

    /** Returns the current local generation. */
    public long token() { return generation; }

    public boolean pending(long token) { return pending && token == generation; }

    public boolean expired(long token, long nowMs) {
        return pending(token) && nowMs - startedAt >= TIMEOUT_MS;
    }

    /** Returns true only for the active, unexpired attempt and marks it finished. */
    public boolean complete(long token, long nowMs) {
        if (!pending(token) || expired(token, nowMs)) return false;
        pending = false;
        return true;
    }

    /** Ends the attempt if it is still the pending one. */
    public boolean cancel(long token) {
        if (!pending(token)) return false;
        pending = false;
        return true;
    }
}
