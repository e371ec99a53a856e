/*
 * Times a 25 s wait from the earliest start seen; since of -1 means inactive.
 */
package com.talvavel.breakmonster;

/** Grace window measured from the earliest observed start time. */
public final class WifiCastGrace {
    public static final long WAIT_MS = 25_000L;

    private long since = -1L;

    public boolean active() { return since >= 0L; }
    public void clear() { since = -1L; }

    public void observe(long nowMs, long firstMediaMs) {
        long media = Math.max(0L, Math.min(nowMs, firstMediaMs));
        // Keeps the minimum across calls, so later observations only shorten the wait.
        since = since < 0L ? media : Math.min(since, media);
    }

    public long remainingMs(long nowMs) {
        if (since < 0L) return WAIT_MS;
        // With since 10000 and now 30000, 5000 ms remain.
        return Math.max(0L, WAIT_MS - Math.max(0L, nowMs - since));
    }

    public boolean expired(long nowMs) { return since >= 0L && remainingMs(nowMs) == 0L; }
}
