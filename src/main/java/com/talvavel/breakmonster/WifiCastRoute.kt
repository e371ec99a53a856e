/*
 * Holds a cast route's id, name, and optional address and identity.
 */
package com.talvavel.breakmonster

/**
 * Equality and hashing use all four fields.
 */
data class WifiCastRoute(
    val id: String,
    val name: String,
    val address: String?,
    val identity: String?,
)
