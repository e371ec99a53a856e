/*
 * Lists the four size variants a popup can take.
 */
package com.talvavel.breakmonster

enum class TeraPopupSize { STANDARD, SETTINGS, CAST, NETWORK }
