package com.talvavel.breakmonster

import java.util.concurrent.CancellationException

/// Runs an account request. Failures other than cancellation are shown as a
/// message, and the pending flag is always cleared afterwards.
private suspend fun TeraCommerce.billingAction(action: suspend () -> Unit) {
    try {
        action()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (unexpected: Exception) {
        val description = errorText(unexpected)
        // Only that exact text is titled NO PURCHASE.
        showMessage(
            if (description == "There is no confirmed purchase on this device yet. You can choose a plan or enter an activation code.") "NO PURCHASE" else "NETWORK ERROR",
            description
        )
    } finally {
        actionPending = false
    }
}
