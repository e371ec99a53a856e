package com.talvavel.breakmonster;

/** Monotonic ownership epoch; zero is never owned. */
public final class WifiSessionEpoch {
    private long epoch;

    /**
     * The first begin returns 1, so 0 never matches. Each begin stops every earlier value from
     * matching.
     */
    public synchronized long begin() { return ++epoch; }
    public synchronized boolean owns(long candidate) { return candidate != 0L && candidate == epoch; }
}
