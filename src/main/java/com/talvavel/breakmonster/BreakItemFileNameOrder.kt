/*
 * Sorts break items by file name, ignoring letter case.
 */
package com.talvavel.breakmonster

internal val breakItemFileNameOrder: Comparator<BreakItem> =
    compareBy { it.fileName.lowercase() }
