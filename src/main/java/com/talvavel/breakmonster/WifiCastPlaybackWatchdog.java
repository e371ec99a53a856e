/*
 * Judges whether cast playback is healthy from receiver reports and from delivered byte counts.
 * Evidence turns raw receiver status into a last-playing time and a forward-only position. The
 * watchdog takes that playing time and a byte count on each poll and returns a Decision. begin
 * must run before each load's observe calls, since it sets the start time that evidence is checked
 * against. Until the first playing report after begin, only the startup budget applies; after it,
 * the recovery budget applies.
 */
package com.talvavel.breakmonster;

public final class WifiCastPlaybackWatchdog {

    /**
     * STARTUP_MS bounds the wait for the first playing evidence after begin, and RECOVERY_MS
     * bounds silence after that.
     */
    public static final long STARTUP_MS = 60_000;
    public static final long RECOVERY_MS = 25_000;

    public enum Decision { STARTING, ACTIVE, RECOVERING, PAUSED,
        STARTUP_TIMEOUT, RECOVERY_TIMEOUT }

    /** Receiver progress evidence for one loaded media item. A report counts
     *  only while live and playing for the current URL; the position advances
     *  only forward and restarts at zero when the queue item changes. */
    public static final class Evidence {
        private String url;
        private long playingAt;
        private long progressAt;
        private long position;
        private int itemId;

        public void reset(String url) {
            this.url = url;
            playingAt = 0;
            progressAt = 0;
            position = 0;
            itemId = 0;
        }

        public void observe(String url, long now, boolean playingState,
                     long relativeMs, boolean live) {
            observe(url, 0, now, playingState, relativeMs, live);
        }

        public void observe(String url, int currentItemId, long now,
                     boolean playingState, long relativeMs, boolean live) {
            // Before any reset, this.url is null, so every report is dropped.
            if (!live || !playingState || this.url == null
                    || !this.url.equals(url)
                    || relativeMs < 0) return;
            // An item id of zero, as the shorter overload passes, never counts as an item switch,
            // so position carries over.
            if (currentItemId > 0 && this.itemId != currentItemId) {
                itemId = currentItemId;
                position = 0;
            }
            playingAt = now;
            // playingAt moves on every accepted report, but progressAt moves only when position
            // grows. For example, reports at 5000, 5000 and 4000 ms leave position 5000, with
            // progressAt set at the first report.
            if (relativeMs > position) {
                position = relativeMs;
                progressAt = now;
            }
        }

        public long playingAt() { return playingAt; }
        public long progressAt() { return progressAt; }
        public long position() { return position; }
    }

    /** A status answer may refresh the session only while nothing it was asked under has changed:
     *  the same query and media generation, the same owned master URL, and the same connected session. */
    public static boolean beginProgressCompletion(long sequence, long currentSequence, long generation,
            long currentGeneration, String ownedUrl, String currentOwnedUrl, boolean ownedMaster,
            Object session, Object currentSession, boolean sessionConnected) {
        return sequence == currentSequence && generation == currentGeneration && ownedUrl != null
                && ownedUrl.equals(currentOwnedUrl) && ownedMaster && session == currentSession && sessionConnected;
    }

    private long begunAt, lastProgressAt, lastEvidenceAt, lastBytes, lastDeliveryAt;
    private long remaining;
    private boolean started;

    public void begin(long now) {
        begunAt = now;
        lastProgressAt = now;
        lastEvidenceAt = 0;
        lastBytes = 0;
        lastDeliveryAt = now;
        started = false;
        remaining = STARTUP_MS;
    }

    public Decision observe(long now, long playingAt, long bytes,
                     boolean playing, boolean paused, boolean evidenceFresh) {
        // A playing time counts once, and only if it lies between begunAt and now; stale reports
        // from before begin, or repeats of the same time, change nothing.
        if (playingAt >= begunAt && playingAt <= now
                && playingAt > lastEvidenceAt && playingAt > 0) {
            lastEvidenceAt = playingAt;
            lastProgressAt = playingAt;
            started = true;
        }
        if (bytes > lastBytes) {
            lastBytes = bytes;
            lastDeliveryAt = now;
        }
        // A pause refreshes both clocks so paused time counts against neither budget. Before the
        // first evidence, begunAt moves too, which restarts the whole startup window.
        if (paused) {
            if (!started) begunAt = now;
            lastProgressAt = now;
            lastDeliveryAt = now;
            remaining = started ? RECOVERY_MS : STARTUP_MS;
            return Decision.PAUSED;
        }
        if (!started) {
            // Example: begin at 1000 with no evidence; at now 31000, remaining is 30000 and the
            // result is STARTING; at 61000, remaining reaches 0 and the result is STARTUP_TIMEOUT.
            remaining = Math.max(0, STARTUP_MS - Math.max(0, now - begunAt));
            return remaining == 0 ? Decision.STARTUP_TIMEOUT : Decision.STARTING;
        }
        long progressQuiet = Math.max(0, now - lastProgressAt);
        long carrierQuiet = Math.max(0, now - lastDeliveryAt);
        // The budget runs against whichever signal has been quiet longer: progress quiet for 5 s
        // and bytes quiet for 20 s leave 5000 ms.
        remaining = Math.max(0, RECOVERY_MS
                - Math.max(progressQuiet, carrierQuiet));
        if (remaining == 0) return Decision.RECOVERY_TIMEOUT;
        // Within budget, ACTIVE needs both the caller's playing flag and fresh evidence; anything
        // else stays RECOVERING.
        if (playing && evidenceFresh) return Decision.ACTIVE;
        return Decision.RECOVERING;
    }

    public boolean hasProgress() { return started; }
    public long remainingMs() { return remaining; }
}
