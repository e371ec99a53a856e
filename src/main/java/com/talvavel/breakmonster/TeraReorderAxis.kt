/*
 * Lists the two reorder axes, vertical and horizontal.
 */
package com.talvavel.breakmonster

internal enum class TeraReorderAxis { VERTICAL, HORIZONTAL }
