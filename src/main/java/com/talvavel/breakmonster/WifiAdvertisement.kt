/*
 * Holds one advertised endpoint; address, identity and port may be null.
 */
package com.talvavel.breakmonster

data class WifiAdvertisement(
    val key: String,
    val name: String,
    val protocol: String,
    val address: String?,
    val identity: String?,
    val port: Int? = null
)
