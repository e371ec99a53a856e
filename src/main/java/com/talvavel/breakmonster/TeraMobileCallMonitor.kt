/*
 * Tracks whether any active mobile subscription is ringing or in a call, and reports only changes
 * of that answer through onCall. refresh matches per-subscription watchers to the current
 * subscription list and permission, and reads each state directly where the platform allows it.
 * Watcher callbacks feed changed, which updates the state map, and publish turns the map into one
 * boolean. Every entry point locks on the instance. After close, refresh and changed return at
 * once.
 */
package com.talvavel.breakmonster

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.SubscriptionManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager

/** Permission-gated active-call state across the active mobile subscriptions. */
internal class TeraMobileCallMonitor(
    private val context: Context,
    private val onCall: (Boolean) -> Unit,
) {
    /**
     * Pairs the action that unregisters a callback with a direct read of the current call state;
     * that read always yields null below API 31.
     */
    private data class Registration(val close: () -> Unit, val read: () -> Int?)
    private val manager = context.getSystemService(TelephonyManager::class.java)
    private val subscriptions = context.getSystemService(SubscriptionManager::class.java)
    private val watchers = linkedMapOf<Int, Registration>()
    /**
     * Keyed by subscription id, like watchers. Ids get a state only while they have a watcher, so
     * states never outlives its watcher.
     */
    private val states = linkedMapOf<Int, Int>()
    /**
     * Last value passed to onCall. Because it starts false, no callback fires until a call is
     * first seen.
     */
    private var active = false
    private var closed = false

    @Suppress("DEPRECATION")
    @Synchronized
    fun refresh() {
        if (closed) return
        val telephony = manager
        if (telephony == null ||
            context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Without a manager or permission every watcher is dropped. Clearing states makes
            // publish report false if a call was active.
            watchers.values.forEach { runCatching { it.close() } }
            watchers.clear()
            states.clear()
            publish()
            return
        }
        // -1 stands for the default telephony manager when no subscription is listed
        val live = runCatching {
            subscriptions?.activeSubscriptionInfoList?.map { it.subscriptionId }.orEmpty()
        }.getOrDefault(emptyList()).toSet().ifEmpty { setOf(-1) }
        // Ids that are no longer listed are unregistered and forgotten before new ones are added.
        watchers.keys.minus(live).forEach { id ->
            watchers.remove(id)?.let { runCatching { it.close() } }
            states.remove(id)
        }
        live.forEach { id ->
            if (watchers[id] == null) {
                val scoped = if (id == -1) telephony
                    else telephony.createForSubscriptionId(id)
                // A registration that throws leaves the id unwatched, so the next refresh tries it
                // again.
                runCatching { watch(id, scoped) }.getOrNull()
                    ?.let { watchers[id] = it }
            }
            // Watched ids are read again on each refresh; a null read keeps the last state that a
            // callback delivered.
            watchers[id]?.read?.invoke()?.let { states[id] = it }
        }
        publish()
    }

    @Synchronized internal fun changed(id: Int, state: Int) {
        // Late callbacks for removed ids, or after close, are dropped so they cannot bring back
        // stale state.
        if (closed || !watchers.containsKey(id)) return
        states[id] = state
        publish()
    }

    @Suppress("DEPRECATION")
    private fun watch(id: Int, scoped: TelephonyManager): Registration = if (Build.VERSION.SDK_INT >= 31) {
        val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
            override fun onCallStateChanged(state: Int) = changed(id, state)
        }
        // Callbacks run on the main executor and reach the locked changed method.
        scoped.registerTelephonyCallback(context.mainExecutor, callback)
        Registration(close = { scoped.unregisterTelephonyCallback(callback) },
            read = { runCatching { scoped.callStateForSubscription }.getOrNull() })
    } else {
        val listener = object : PhoneStateListener(context.mainExecutor) {
            override fun onCallStateChanged(state: Int, incomingNumber: String?) = changed(id, state)
        }
        scoped.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
        // Below API 31 the state arrives only through the listener.
        Registration(close = { scoped.listen(listener, PhoneStateListener.LISTEN_NONE) }, read = { null })
    }

    private fun publish() {
        // Example: states {1: IDLE, 2: RINGING} gives true.
        val call = states.values.any {
            it == TelephonyManager.CALL_STATE_OFFHOOK || it == TelephonyManager.CALL_STATE_RINGING
        }
        if (active == call) return
        active = call
        onCall(call)
    }

    @Synchronized fun close() {
        closed = true
        // publish is not called here, so the last value reported to onCall stands.
        watchers.values.forEach { runCatching { it.close() } }
        watchers.clear()
        states.clear()
    }
}
