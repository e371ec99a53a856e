package com.talvavel.breakmonster

data class TeraPopupAction(
    val label: String,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
    val icon: String? = null,
    /** A line shown under the button's label. */
    val subtitle: String? = null,
)
