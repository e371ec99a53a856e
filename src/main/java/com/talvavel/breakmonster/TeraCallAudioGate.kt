package com.talvavel.breakmonster

/** Alleen in fase [TeraReceiverPhase.STREAM_READY] laat [capture] audio door. */
class TeraCallAudioGate {
    /**
     * Volatile so phase reads outside the locked methods see the latest value.
     */
    @Volatile
    var phase: TeraReceiverPhase = TeraReceiverPhase.STREAM_READY
        private set

    private var endedAt = 0L

    @Synchronized
    fun call(inCall: Boolean, now: Long) {
        when {
            inCall -> phase = TeraReceiverPhase.CALL_START
            // A call end counts only after CALL_START; otherwise phase and endedAt stay unchanged.
            phase == TeraReceiverPhase.CALL_START -> {
                endedAt = now
                phase = TeraReceiverPhase.CALL_END
            }
        }
    }

    // Na een gesprek pas weer vrijgeven bij signaal en minstens 200 ms na het einde.
    @Synchronized
    fun capture(peak: Int, now: Long): Boolean {
        // Example: a call ending at 1000 reopens at 1200 or later, and only once a peak above zero
        // arrives.
        if (phase == TeraReceiverPhase.CALL_END && peak > 0 && now - endedAt >= 200L) {
            phase = TeraReceiverPhase.STREAM_READY
        }
        return phase == TeraReceiverPhase.STREAM_READY
    }
}
