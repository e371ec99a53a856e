/*
 * Runs the given suspending action directly, without catching anything or flags.
 */
package com.talvavel.breakmonster

private suspend fun TeraCommerce.launchDeviceAction(
    action: suspend () -> Unit
) {
    action()
}
