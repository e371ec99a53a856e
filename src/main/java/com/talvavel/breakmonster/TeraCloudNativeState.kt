package com.talvavel.breakmonster

/**
 * Snapshot of the Tera Cloud web page as reported through [TeraCloudNativeStateBridge].
 */
data class TeraCloudNativeState(
    val status: String = "",
    val readyTitle: String = "",
    val trackCount: String = "",
    val busy: Boolean = false,
    val canImport: Boolean = false,
    val filters: List<TeraCloudFilter> = emptyList(),
)
