/*
 * Defines the app's fixed chrome colours for the header, navigation, action rails, background and
 * text as top-level Compose colours, with lowercase internal aliases for some, the same roles
 * grouped in an object, and one padding metric.
 */
package com.talvavel.breakmonster

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val TeraChromeHeader = Color(0xFF173F31)

val TeraChromeNavigation = Color(0xFF1C4A39)

val TeraChromeActions = Color(0xFF173E32)

val TeraChromeGold = Color(0xFFFFC764)

val TeraChromeUnderline = Color(0xFF66DB93)

val TeraBackground = Color(0xFF0C1014)

val TeraSurface = Color(0xFF101614)

val TeraText = Color(0xFFF5F8F6)

/**
 * Shares the gold value, so changing the gold also changes the accent.
 */
val TeraAccent = TeraChromeGold

/**
 * Each alias needs its own JVM getter name, because its default getter would clash with the
 * capitalised property's getter in the same file class.
 */
@get:JvmName("teraChromeHeaderAlias") internal val teraChromeHeader = TeraChromeHeader
@get:JvmName("teraChromeNavigationAlias") internal val teraChromeNavigation = TeraChromeNavigation
@get:JvmName("teraChromeActionsAlias") internal val teraChromeActions = TeraChromeActions
@get:JvmName("teraChromeGoldAlias") internal val teraChromeGold = TeraChromeGold
@get:JvmName("teraChromeUnderlineAlias") internal val teraChromeUnderline = TeraChromeUnderline

/** The chrome colours by role, for tiles drawn outside the rails. */
object TeraChrome {
    /**
     * Reuses the gold, not a separate yellow value.
     */
    val Yellow = TeraChromeGold
    val Cyan = Color(0xFF5FD3DF)
    val Text = TeraText
    val Text2 = Color(0xFFCED9D2)
    val PlaylistTab = Color(0xFF225047)
}

object TeraMetrics {
    val BASE_PAD_SM = 6.dp
}
