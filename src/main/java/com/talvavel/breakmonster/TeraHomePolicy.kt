package com.talvavel.breakmonster

/**
 * homeChangesFromSelection returns true when there is no owner. Owner 2 with queueIndex 2 returns
 * false, and owner 1 with queueIndex 2 returns true.
 */
object TeraHomePolicy {
    /** Navigation alone never changes Home. */
    fun homeChangesFromNavigation(): Boolean = false

    /**
     * Selecting an item changes Home only when the playback owner changes.
     * Re-selecting the current owner leaves Home as it is.
     */
    fun homeChangesFromSelection(selectedOwner: Int?, queueIndex: Int): Boolean =
        selectedOwner == null || selectedOwner != queueIndex

    /** Every kind except STARTUP shows its mirror on Home. */
    fun shouldUseMirrorOnHome(kind: String): Boolean = kind != "STARTUP"
}
