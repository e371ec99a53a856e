/*
 * Immutable receiver record whose data-class equality compares every field, including the protocol
 * set and the optional device and route.
 */
package com.talvavel.breakmonster

internal data class WifiReceiver(
    val key: String,
    val name: String,
    val address: String?,
    val protocols: Set<String>,
    val dlna: WifiUpnp.Device? = null,
    val castRoute: String? = null,
)
