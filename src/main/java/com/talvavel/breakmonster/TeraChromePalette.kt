package com.talvavel.breakmonster

import androidx.compose.ui.graphics.Color

/**
 * Colors are ARGB hex; the leading FF makes each fully opaque.
 */
val TeraChromeHeader = Color(0xFF173F31)

val TeraChromeNavigation = Color(0xFF1C4A39)

val TeraChromeActions = Color(0xFF173E32)

val TeraChromeGold = Color(0xFFFFC764)

val TeraChromeUnderline = Color(0xFF66DB93)
