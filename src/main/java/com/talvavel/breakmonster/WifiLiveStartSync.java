/*
 * Decides whether a just-started live stream needs one seek to land inside the buffered range.
 * begin arms it for a generation and records the requested start and the start time. Each player
 * callback then calls next, which returns a target position at most once and NO_SEEK otherwise,
 * while reason records why. Playing, paused, timeout, cancel and an issued correction each disarm
 * it, and only begin arms it again.
 */
package com.talvavel.breakmonster;

/** Issues at most one seek correction per generation, within a startup time limit. */
public final class WifiLiveStartSync {
    public static final long NO_SEEK = -1L;
    public static final long STARTUP_LIMIT_MS = 45_000L;

    private boolean active, issued;
    private long generation, requested, startedAt;
    private String reason = "INACTIVE";

    public void begin(long expectedGeneration, long startMs, long nowMs) {
        this.generation = expectedGeneration;
        this.requested = startMs;
        this.startedAt = nowMs;
        this.active = true;
        this.issued = false;
        this.reason = "WAIT_RANGE";
    }

    public void cancel() {
        active = false;
        reason = "CANCELLED";
    }

    public boolean active() { return active; }
    public boolean issued() { return issued; }
    public String reason() { return reason; }

    public long next(long callbackGeneration, long nowMs, boolean playing, boolean paused, boolean buffering,
            boolean seekAvailable, long rangeStart, long rangeEnd, long currentMs) {
        // Callbacks from another generation are ignored, so a stale player cannot use up the
        // single correction.
        if (!active || callbackGeneration != generation || issued) return NO_SEEK;
        if (playing || paused) {
            active = false;
            reason = playing ? "PLAYING_UNTOUCHED" : "PAUSED_UNTOUCHED";
            return NO_SEEK;
        }
        if (nowMs - startedAt >= STARTUP_LIMIT_MS) {
            active = false;
            reason = "EXPIRED_NO_CORRECTION";
            return NO_SEEK;
        }
        // Only a buffering state with a range at least one second wide counts; until then it stays
        // armed and keeps waiting.
        if (!buffering || rangeStart < 0L || rangeEnd <= rangeStart || rangeEnd - rangeStart < 1_000L) {
            reason = buffering ? "WAIT_VALID_RANGE" : "WAIT_BUFFERING_STATUS";
            return NO_SEEK;
        }
        boolean startInside = requested >= rangeStart && requested <= rangeEnd;
        // A negative current position is taken as unknown and counts as inside.
        boolean currentInside = currentMs < 0L || currentMs >= rangeStart && currentMs <= rangeEnd;
        if (startInside && currentInside) {
            reason = "START_ALREADY_IN_RANGE";
            return NO_SEEK;
        }
        if (!seekAvailable) {
            reason = "SEEK_NOT_SUPPORTED";
            return NO_SEEK;
        }
        // Keeps the target a quarter of the range width from the edges, capped at 2,000 ms.
        // Example: range 10,000 to 14,000 gives interior 1,000; a start of 9,000 is outside, so
        // the target is 13,000, while a start of 10,200 inside, with the current position outside,
        // is clamped up to 11,000.
        long interior = Math.min(2_000L, (rangeEnd - rangeStart) / 4L);
        long target = startInside ? Math.max(rangeStart + interior, Math.min(rangeEnd - interior, requested)) : rangeEnd - interior;
        issued = true;
        active = false;
        reason = "ONE_CORRECTION_ISSUED";
        return target;
    }
}
