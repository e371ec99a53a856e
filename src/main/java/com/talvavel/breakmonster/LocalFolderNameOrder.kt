/*
 * Sorts local folders by name, ignoring letter case.
 */
package com.talvavel.breakmonster

internal val localFolderNameOrder: Comparator<LocalFolder> =
    compareBy { it.name.lowercase() }
