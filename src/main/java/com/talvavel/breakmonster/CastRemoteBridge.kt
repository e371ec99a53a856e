package com.talvavel.breakmonster

/**
 * Turns receiver status updates into remote control actions for the casting
 * source, as a pure state machine.
 */
class CastRemoteBridge {
    enum class Phase { OTHER, PLAYING, PAUSED, ERROR }
    enum class Action { PLAY, PAUSE, NEXT }

    private val consumed = LinkedHashSet<Int>()
    private var lastItem = 0
    private var lastPhase = Phase.OTHER
    private var failed = false

    fun observe(
        item: Int,
        nextMarker: Boolean,
        phase: Phase,
        sourceActive: Boolean,
        receiverUpdate: Boolean,
        allowNext: Boolean = true,
    ): List<Action> {
        // Only receiver updates can produce actions.
        if (!receiverUpdate) return emptyList()
        // failed is never cleared, so after one ERROR update this instance returns no actions for
        // the rest of its life.
        if (phase == Phase.ERROR) failed = true
        val actions = mutableListOf<Action>()
        // A changed item flagged as next skips once per item id.
        if (sourceActive && allowNext && !failed && lastItem != 0 && item != 0 &&
            item != lastItem && nextMarker && consumed.add(item)
        ) {
            actions += Action.NEXT
            // Only the 16 most recently consumed ids are kept; first() is the oldest insertion,
            // and an evicted id can trigger NEXT again.
            if (consumed.size > 16) consumed.remove(consumed.first())
        }
        // Item 0 means no item and keeps the previous id, so a gap does not count as a change.
        if (item != 0) lastItem = item

        if (sourceActive && !failed) {
            // OTHER counts like PLAYING here, so a first PAUSED update still pauses the source.
            if ((lastPhase == Phase.PLAYING || lastPhase == Phase.OTHER) && phase == Phase.PAUSED) {
                actions += Action.PAUSE
            }
            if (lastPhase == Phase.PAUSED && phase == Phase.PLAYING) actions += Action.PLAY
        }
        // OTHER and ERROR leave lastPhase untouched, so PLAYING, OTHER, PAUSED still yields PAUSE.
        if (phase == Phase.PLAYING || phase == Phase.PAUSED) lastPhase = phase
        return actions
    }
}
