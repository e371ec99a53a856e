/*
 * Lists the update popup states the manager can be in, with NONE meaning hidden.
 */
package com.talvavel.breakmonster

enum class TeraUpdatePopupState {
    NONE,
    CHECKING,
    AVAILABLE,
    DOWNLOADING,
    READY,
    CURRENT,
    ERROR,
    INSTALLED_NOTES
}
