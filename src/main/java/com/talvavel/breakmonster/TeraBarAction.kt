/*
 * Immutable description of one bar button: icon, label, click handler and state.
 */
package com.talvavel.breakmonster

data class TeraBarAction(
    val icon: String,
    val accessibilityLabel: String,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
    val selected: Boolean = false,
)
