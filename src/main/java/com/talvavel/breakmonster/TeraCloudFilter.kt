/*
 * Holds one filter's title, selected value, options and display text.
 */
package com.talvavel.breakmonster

data class TeraCloudFilter(
    val domIndex: Int,
    val title: String,
    val selectedValue: String,
    val options: List<TeraCloudOption>,
    val displayValue: String = "",
)
