package com.talvavel.breakmonster;

/** Decides whether a failed update check may be retried. */
final class UpdateRetryGate {
    static boolean mayRetry(int status, boolean connectPending, boolean stateBlocked,
            boolean installerPending, boolean retryScheduled, long stateAgeMs) {
        return status == 0
                && !connectPending
                && !stateBlocked
                && installerPending
                && !retryScheduled
                && stateAgeMs >= 3000L;
    }
    /** Only a zero status reported by source 1 is retry-eligible. */
    static boolean retryableStatus(int source, int status) {
        return source == 1 && status == 0;
    }
}
