/*
 * Holds one licensed device's id, its slot number and whether it is the current device.
 */
package com.talvavel.breakmonster

internal data class TeraLicensedDevice(
    val id: String,
    val slot: Int,
    val current: Boolean,
)
