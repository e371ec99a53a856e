/*
 * Four status levels, each carrying a fixed Compose color for display.
 */
package com.talvavel.breakmonster

import androidx.compose.ui.graphics.Color

enum class NetworkTone(val color: Color) {
    GOOD(Color(0xFF75E1A0)),
    WARN(Color(0xFFF4D47B)),
    BAD(Color(0xFFFF8787)),
    UNKNOWN(Color(0xFFB3BDB7))
}
