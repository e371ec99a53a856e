/*
 * Pairs an option's page-side value with its display title.
 */
package com.talvavel.breakmonster

data class TeraCloudOption(
    val value: String,
    val title: String,
)
