/*
 * Draws a Text whose font size is scaled down so the text fits the width it is given. Inside
 * BoxWithConstraints it measures the text once as a single unwrapped line at a base size, divides
 * the maximum width by that measured width, clamps the ratio, and draws the Text at the base size
 * times that ratio.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

@Composable
fun FittedControlText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    maxLines: Int = 1,
    softWrap: Boolean = false,
    overflow: TextOverflow = TextOverflow.Clip,
    style: TextStyle = LocalTextStyle.current,
    lineHeight: TextUnit = TextUnit.Unspecified
) {
    val measurer = rememberTextMeasurer()
    // The size comes from the fontSize argument, then the style's size, then 16.sp; for example,
    // with no argument and a 20.sp style, the base is 20.sp.
    val baseSize = (if (fontSize == TextUnit.Unspecified) style.fontSize else fontSize).let { if (it == TextUnit.Unspecified) 16.sp else it }
    BoxWithConstraints(modifier) {
        // Measuring with softWrap off gives the full one-line width that the ratio compares
        // against; coerceAtLeast(1) below keeps empty text from dividing by zero.
        val r = measurer.measure(
            text = text,
            style = style.merge(TextStyle(fontSize = baseSize, fontWeight = fontWeight)),
            softWrap = false,
            maxLines = maxLines
        )
        // Shrinks the font (down to 72%) so the measured text fits the available width
        val ratio = if (constraints.hasBoundedWidth) (constraints.maxWidth.toFloat() / r.size.width.coerceAtLeast(1)).coerceIn(0.72f, 1f) else 1f
        // Example: at 16.sp with 180 px available and 200 px measured, the ratio is 0.9 and the
        // size is 14.4.sp; at 400 px the ratio 0.45 is clamped to 0.72 (11.52.sp), and the
        // overflow setting handles what still does not fit.
        Text(
            text = text,
            color = color,
            fontSize = (baseSize.value * ratio).sp,
            fontWeight = fontWeight,
            textAlign = textAlign,
            lineHeight = lineHeight,
            overflow = overflow,
            softWrap = softWrap,
            maxLines = maxLines,
            style = style
        )
    }
}
