/*
 * Renders a named icon as a Compose element in one of three ways: a packaged drawable image,
 * strokes drawn on a Canvas against a 24-unit grid, or an ImageVector built from SVG-style path
 * data and tinted by Icon. TeraIcon picks the way by matching the name string. The router name
 * hands off to TeraRouterIcon, which places its shapes at fractions of the canvas width and height
 * instead of on the grid. Canvas branches attach the content description through a semantics
 * modifier they build themselves, while Image and Icon take it as a parameter. Names with no match
 * fall through to a default path in the vector branch, so each name draws something.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Matching is exact and case-sensitive, and the first matching branch wins. iconSize sizes every
 * branch. tint is ignored only by the drawable branch, which draws the image in its own colours. A
 * null contentDescription leaves the Canvas branches with no semantics description.
 */
@Composable
fun TeraIcon(
    name: String,
    tint: Color,
    contentDescription: String? = null,
    iconSize: Dp = 24.dp,
) {
    // Canvas ile çizilen ikonlar 24 birimlik bir ızgaraya göre ölçeklenir.
    when {
    // The router drawing has no size of its own, so size and the optional semantics are composed
    // here and passed in as its whole modifier; when contentDescription is null, ?: Modifier
    // leaves the chain unchanged.
    name == "NETWORK_ROUTER" -> {
        TeraRouterIcon(tint, Modifier.size(iconSize).then(contentDescription?.let { d -> Modifier.semantics { this.contentDescription = d } } ?: Modifier))
    }
    name == "SEARCH_MENU" || name == "PLAYLIST_IMPORT" -> {
        // Both names share one Image call and differ only in the resource id; no colour filter is
        // passed, so tint has no effect here.
        val drawable = if (name == "SEARCH_MENU") R.drawable.tera_search_gold else R.drawable.tera_playlist_import_gold
        Image(
            painter = painterResource(drawable),
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize)
        )
    }
    name == "SELECT_ALL" || name == "SELECT_RANGE" -> {
        // One Canvas serves both names; this flag picks which sketch is drawn inside it.
        val selectAllMode = name == "SELECT_ALL"
        // Size comes first and semantics is added only when a description exists; every Canvas
        // branch below repeats this pattern.
        val baseModifier = Modifier
            .size(iconSize)
            .then(contentDescription?.let { desc ->
                Modifier.semantics {
                    this.contentDescription = desc
                }
            } ?: Modifier)
        Canvas(modifier = baseModifier) {
            // One grid unit in pixels, taken from the shorter side so the 24-unit drawing always
            // fits: a 48x36 px canvas gives 36/24 = 1.5 px per unit, drawn from the top-left
            // corner with the extra width left empty.
            val px = size.minDimension / 24f
            // Converts grid coordinates to pixels; at 1.5 px per unit, p(3f, 3f) is Offset(4.5,
            // 4.5).
            fun p(x: Float, y: Float) = androidx.compose.ui.geometry.Offset(x * px, y * px)
            // The dashed frame spans 3..21 on both axes; its dash and gap lengths are scaled by px
            // so the pattern keeps its proportions at any size.
            if (selectAllMode) {
                // Kesikli çerçeve ve ortasında küçük bir kare: hepsini seç ikonu.
                drawRect(
                    color = tint,
                    topLeft = p(3f, 3f),
                    size = Size(18f * px, 18f * px),
                    style = Stroke(width = 1.25f * px, pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.5f * px, 1.7f * px)))
                )
                // Inner square from 9 to 15, centred on the grid midpoint 12.
                drawRect(
                    color = tint,
                    topLeft = p(9f, 9f),
                    size = Size(6f * px, 6f * px),
                    style = Stroke(width = 1.5f * px)
                )
            } else {
                // Aralık simgesi: çerçeve içinde iki yöne bakan ok.
                drawRect(
                    color = tint,
                    topLeft = p(3.2f, 4.2f),
                    size = Size(17.6f * px, 15.6f * px),
                    style = Stroke(width = 1.25f * px)
                )
                // Shaft from x 6.3 to 17.7 on the centre line; each arrowhead below is two lines
                // from a shaft end, going 2.9 units inward and 3 units up or down.
                drawLine(tint, p(6.3f, 12f), p(17.7f, 12f), 1.25f * px)
                drawLine(tint, p(6.3f, 12f), p(9.2f, 9f), 1.25f * px)
                drawLine(tint, p(6.3f, 12f), p(9.2f, 15f), 1.25f * px)
                drawLine(tint, p(17.7f, 12f), p(14.8f, 9f), 1.25f * px)
                drawLine(tint, p(17.7f, 12f), p(14.8f, 15f), 1.25f * px)
            }
        }
    }
    name == "BACKUP_FOLDER" || name == "IMPORT_FOLDER" -> {
        // Klasör; yedeklemede aşağı, içe aktarmada yukarı bakan ok.
        val backup = name == "BACKUP_FOLDER"
        val folderModifier = Modifier
            .size(iconSize)
            .then(contentDescription?.let { desc ->
                Modifier.semantics {
                    this.contentDescription = desc
                }
            } ?: Modifier)
        Canvas(modifier = folderModifier) {
            val px = size.minDimension / 24f
            fun p(x: Float, y: Float) = androidx.compose.ui.geometry.Offset(x * px, y * px)
            // Six connected segments trace the folder outline, each starting where the previous
            // one ends, with a slanted tab edge from (13, 9.5) to (10, 7.5).
            drawLine(tint, p(2f, 8f), p(2f, 20f), 1.35f * px, StrokeCap.Round)
            drawLine(tint, p(2f, 20f), p(22f, 20f), 1.35f * px, StrokeCap.Round)
            drawLine(tint, p(22f, 20f), p(22f, 9.5f), 1.35f * px, StrokeCap.Round)
            drawLine(tint, p(22f, 9.5f), p(13f, 9.5f), 1.35f * px, StrokeCap.Round)
            drawLine(tint, p(13f, 9.5f), p(10f, 7.5f), 1.35f * px, StrokeCap.Round)
            drawLine(tint, p(10f, 7.5f), p(2f, 7.5f), 1.35f * px, StrokeCap.Round)
            // The down arrow has its tip at y 15 and the up arrow has its tip at y 2; only the
            // shafts get round caps, and the head strokes use drawLine's default butt cap.
            if (backup) {
                drawLine(tint, p(12f, 2f), p(12f, 15f), 1.65f * px, StrokeCap.Round)
                drawLine(tint, p(8.5f, 11.5f), p(12f, 15f), 1.65f * px)
                drawLine(tint, p(15.5f, 11.5f), p(12f, 15f), 1.65f * px)
            } else {
                drawLine(tint, p(12f, 15f), p(12f, 2f), 1.65f * px, StrokeCap.Round)
                drawLine(tint, p(8.5f, 5.5f), p(12f, 2f), 1.65f * px)
                drawLine(tint, p(15.5f, 5.5f), p(12f, 2f), 1.65f * px)
            }
        }
    }
    name == "BACKUP_RESTORE" -> {
        // Aşağı ve yukarı oklu sade klasör simgesi.
        val backupModifier = Modifier
            .size(iconSize)
            .then(contentDescription?.let { desc ->
                Modifier.semantics {
                    this.contentDescription = desc
                }
            } ?: Modifier)
        Canvas(modifier = backupModifier) {
            val px = size.minDimension / 24f
            fun p(x: Float, y: Float) = androidx.compose.ui.geometry.Offset(x * px, y * px)
            // The folder outline is the same as in the branch above, but 1 unit lower (top at y 8
            // to 10 instead of 7.5 to 9.5) to make room for two arrows.
            drawLine(tint, p(2f, 10f), p(2f, 21f), 1.35f * px, StrokeCap.Round)
            drawLine(tint, p(2f, 21f), p(22f, 21f), 1.35f * px, StrokeCap.Round)
            drawLine(tint, p(22f, 21f), p(22f, 10f), 1.35f * px, StrokeCap.Round)
            drawLine(tint, p(22f, 10f), p(13f, 10f), 1.35f * px, StrokeCap.Round)
            drawLine(tint, p(13f, 10f), p(10.5f, 8f), 1.35f * px, StrokeCap.Round)
            drawLine(tint, p(10.5f, 8f), p(2f, 8f), 1.35f * px, StrokeCap.Round)
            // Down arrow at x 8 with its tip at y 15, then up arrow at x 16.5 with its tip at y 2;
            // both shafts start above the folder's top edge at y 2, and all strokes share the
            // 1.35-unit width.
            drawLine(tint, p(8f, 2f), p(8f, 15f), 1.35f * px, StrokeCap.Round)
            drawLine(tint, p(5.5f, 12.5f), p(8f, 15f), 1.35f * px)
            drawLine(tint, p(10.5f, 12.5f), p(8f, 15f), 1.35f * px)
            drawLine(tint, p(16.5f, 15f), p(16.5f, 2f), 1.35f * px, StrokeCap.Round)
            drawLine(tint, p(14f, 4.5f), p(16.5f, 2f), 1.35f * px)
            drawLine(tint, p(19f, 4.5f), p(16.5f, 2f), 1.35f * px)
        }
    }
    name == "MERGE_HORIZONTAL" -> {
        // Zıt yönlere bakan iki yatay ok.
        val mergeModifier = Modifier
            .size(iconSize)
            .then(contentDescription?.let { desc ->
                Modifier.semantics {
                    this.contentDescription = desc
                }
            } ?: Modifier)
        Canvas(modifier = mergeModifier) {
            val px = size.minDimension / 24f
            fun p(x: Float, y: Float) = androidx.compose.ui.geometry.Offset(x * px, y * px)
            // Upper arrow points left along y 8 and lower arrow points right along y 16; each head
            // reaches 4.5 units back from the tip and 4 units up and down.
            drawLine(tint, p(20f, 8f), p(4f, 8f), 1.45f * px, StrokeCap.Round)
            drawLine(tint, p(4f, 8f), p(8.5f, 4f), 1.45f * px)
            drawLine(tint, p(4f, 8f), p(8.5f, 12f), 1.45f * px)
            drawLine(tint, p(4f, 16f), p(20f, 16f), 1.45f * px, StrokeCap.Round)
            drawLine(tint, p(20f, 16f), p(15.5f, 12f), 1.45f * px)
            drawLine(tint, p(20f, 16f), p(15.5f, 20f), 1.45f * px)
        }
    }
    name == "INFO" -> {
        // Daire içinde bilgi işareti.
        val infoModifier = Modifier
            .size(iconSize)
            .then(contentDescription?.let { desc ->
                Modifier.semantics {
                    this.contentDescription = desc
                }
            } ?: Modifier)
        Canvas(modifier = infoModifier) {
            val px = size.minDimension / 24f
            // Grid centre (12, 12) in pixels, shared by the ring and by the x position of the dot
            // and stem.
            val c = 12f * px
            drawCircle(tint, radius = 9f * px, center = androidx.compose.ui.geometry.Offset(c, c), style = Stroke(width = 1.35f * px))
            // The filled dot at y 7.4 sits above the stem, which runs from y 11 to y 17.5, all
            // inside the ring of radius 9.
            drawCircle(tint, radius = 1.1f * px, center = androidx.compose.ui.geometry.Offset(c, 7.4f * px))
            drawLine(tint, start = androidx.compose.ui.geometry.Offset(c, 11f * px), end = androidx.compose.ui.geometry.Offset(c, 17.5f * px), strokeWidth = 1.7f * px, cap = StrokeCap.Round)
        }
    }
    name == "MOVE_CROSS" -> {
        val moveModifier = Modifier
            .size(iconSize)
            .then(contentDescription?.let { d ->
                Modifier.semantics { this.contentDescription = d }
            } ?: Modifier)
        Canvas(modifier = moveModifier) {
            // Same per-unit scale as px in the other branches, taken from the shorter side.
            val s = size.minDimension / 24f
            fun p(x: Float, y: Float) = androidx.compose.ui.geometry.Offset(x * s, y * s)
            val stroke = 1.35f * s
            // The two full-length axes cross at (12, 12); each end then gets two 3.2-unit diagonal
            // strokes forming an arrowhead at 3 or 21.
            drawLine(tint, p(12f, 3f), p(12f, 21f), stroke, cap = StrokeCap.Round)
            drawLine(tint, p(3f, 12f), p(21f, 12f), stroke, cap = StrokeCap.Round)
            drawLine(tint, p(12f, 3f), p(8.8f, 6.2f), stroke); drawLine(tint, p(12f, 3f), p(15.2f, 6.2f), stroke)
            drawLine(tint, p(12f, 21f), p(8.8f, 17.8f), stroke); drawLine(tint, p(12f, 21f), p(15.2f, 17.8f), stroke)
            drawLine(tint, p(3f, 12f), p(6.2f, 8.8f), stroke); drawLine(tint, p(3f, 12f), p(6.2f, 15.2f), stroke)
            drawLine(tint, p(21f, 12f), p(17.8f, 8.8f), stroke); drawLine(tint, p(21f, 12f), p(17.8f, 15.2f), stroke)
        }
    }
    name == "DONE_CHECK" -> {
        // The modifier is built inline here, but it follows the same size-then-optional-semantics
        // rule as the other branches.
        Canvas(modifier = Modifier.size(iconSize).then(contentDescription?.let { d -> Modifier.semantics { this.contentDescription = d } } ?: Modifier)) {
            val s = size.minDimension / 24f
            val stroke = 1.45f * s
            // Square from 3.5 to 20.5; the two check strokes meet at (10.7, 16).
            drawRect(tint, topLeft = Offset(3.5f * s, 3.5f * s), size = Size(17f * s, 17f * s), style = Stroke(width = stroke))
            drawLine(tint, Offset(6.8f * s, 12.6f * s), Offset(10.7f * s, 16f * s), stroke)
            drawLine(tint, Offset(10.7f * s, 16f * s), Offset(17.5f * s, 8.3f * s), stroke)
        }
    }
    name == "MULTIPLE" -> {
        val multiModifier = Modifier
            .size(iconSize)
            .then(contentDescription?.let { d -> Modifier.semantics { this.contentDescription = d } } ?: Modifier)
        Canvas(modifier = multiModifier) {
            val s = size.minDimension / 24f
            fun p(x: Float, y: Float) = Offset(x * s, y * s)
            // Main stroke width; the horizontal axis, stems and bar below pass their own widths.
            val stroke = 1.9f * s
            // A thick vertical axis with an up-pointing head at (4.4, 3.3), then a thinner
            // horizontal axis with a right-pointing head at (22, 19.6).
            drawLine(tint, p(4.4f, 19.6f), p(4.4f, 3.3f), stroke, cap = StrokeCap.Round)
            drawLine(tint, p(4.4f, 3.3f), p(1.9f, 6.4f), stroke, cap = StrokeCap.Round)
            drawLine(tint, p(4.4f, 3.3f), p(6.9f, 6.4f), stroke, cap = StrokeCap.Round)
            drawLine(tint, p(4.4f, 19.6f), p(22f, 19.6f), 1.15f * s, cap = StrokeCap.Round)
            drawLine(tint, p(22f, 19.6f), p(19.2f, 16.8f), 1.15f * s, cap = StrokeCap.Round)
            drawLine(tint, p(22f, 19.6f), p(19.2f, 22.2f), 1.15f * s, cap = StrokeCap.Round)
            // Two filled dots with vertical stems rising from their right edges at x 11.8 and
            // 18.8.
            drawCircle(tint, radius = 1.65f * s, center = p(10.2f, 15.7f))
            drawCircle(tint, radius = 1.65f * s, center = p(17.2f, 14f))
            drawLine(tint, p(11.8f, 15.6f), p(11.8f, 7.7f), 1.2f * s)
            drawLine(tint, p(18.8f, 13.9f), p(18.8f, 6.1f), 1.2f * s)
            // The bar joins the two stem tops; the butt cap stops it exactly at x 11.8 and 18.8
            // rather than extending past the stems.
            drawLine(tint, p(11.8f, 7.7f), p(18.8f, 6.1f), 2.25f * s, cap = StrokeCap.Butt)
        }
    }
    name == "RADIO" -> {
        // Antenli, hoparlörlü ve ayar şeritli radyo silüeti.
        val radioModifier = Modifier
            .size(iconSize)
            .then(contentDescription?.let { d -> Modifier.semantics { this.contentDescription = d } } ?: Modifier)
        Canvas(modifier = radioModifier) {
            val s = size.minDimension / 24f
            fun p(x: Float, y: Float) = Offset(x * s, y * s)
            // Line helper that always uses tint; w is in grid units and is multiplied by s, like
            // every other coordinate.
            fun l(x1: Float, y1: Float, x2: Float, y2: Float, w: Float = 1.3f) =
                drawLine(tint, p(x1, y1), p(x2, y2), w * s)
            // Body spans x 2..22 and y 8..21.7 with rounded corners; the antenna line starts on
            // its top edge at (7, 8).
            drawRoundRect(tint, topLeft = p(2f, 8f), size = Size(20f * s, 13.7f * s), cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.7f * s, 2.7f * s), style = Stroke(1.45f * s))
            l(7f, 8f, 18.4f, 2.5f, 1.15f)
            drawCircle(tint, radius = 0.9f * s, center = p(18.6f, 2.4f))
            // Three horizontal bars at evenly spaced heights 1.75 units apart, each spanning x 5
            // to 19.
            listOf(11f, 12.75f, 14.5f).forEach { y -> l(5f, y, 19f, y, 1.15f) }
            drawCircle(tint, radius = 2f * s, center = p(6.4f, 18.3f), style = Stroke(1.2f * s))
            drawCircle(tint, radius = 2f * s, center = p(17.6f, 18.3f), style = Stroke(1.2f * s))
            drawRoundRect(tint, topLeft = p(9f, 16.8f), size = Size(6f * s, 3f * s), cornerRadius = androidx.compose.ui.geometry.CornerRadius(0.65f * s, 0.65f * s), style = Stroke(0.75f * s))
            // Three short ticks, 0.6 units tall, inside the small rectangle that spans x 9..15 and
            // y 16.8..19.8.
            listOf(10f, 11.5f, 13f).forEach { x -> l(x, 18f, x, 18.6f, 0.45f) }
            // The only stroke here not drawn in tint: a fixed ARGB colour, so this mark keeps its
            // colour whatever tint is passed.
            drawLine(Color(0xFFFFB52D), p(13.8f, 17.35f), p(13.8f, 19.3f), 1.05f * s)
        }
    }
    else -> {
        // Keyed on name only, so the vector is parsed once per name and reused across
        // recompositions; tint and size are not in the key because Icon applies them at draw time.
        val vector = remember(name) {
            // RENAME and EDIT carry identical path data, and CLEAR and CLOSE share a branch; any
            // name not listed gets the triangle at the end.
            val pathData = when (name) {
            "IMPORT" -> "M3,17h18v5H3z M11,2h2v11h5l-6,5 -6,-5h5z"
            "SETTINGS" -> "M10,2h4l.7,2.3 2,1.1 2.4-.6 2,3.5-1.7,1.8v2.3l1.7,1.8-2,3.5-2.4-.6-2,1.1L14,22h-4l-.7-2.3-2-1.1-2.4,.6-2-3.5 1.7-1.8v-2.3L2.9,9.8l2-3.5 2.4,.6 2-1.1z M12,8a4,4 0,1 0,0,8 4,4 0,1 0,0,-8z"
            "RENAME" -> "M3,17l12,-12 4,4 -12,12H3z M16,4l2,-2 4,4 -2,2z"
            "REPEAT_LAST" ->
                "M2,4h2v2H2z M6,4h8v2H6z M2,10h2v2H2z M6,10h5v2H6z M2,16h2v2H2z M6,16h5v2H6z M17,6a6,6 0,0 1,5.7 4H24l-2.5,3 -3,-3h1.9A4,4 0,0 0,13,12h-2a6,6 0,0 1,6,-6z M17,20a6,6 0,0 1,-5.7,-4H10l2.5,-3 3,3h-1.9A4,4 0,0 0,21,14h2a6,6 0,0 1,-6,6z"
            "SEARCH" -> "M10,2a8,8 0,1 0,4.9,14.3L21,22l1,-1 -5.7,-6.1A8,8 0,0 0,10,2z M10,4a6,6 0,1 1,0,12 6,6 0,1 1,0,-12z"
            "SHUFFLE_OFF" -> "M3,5h15V2l4,4 -4,4V7H3z M3,16h15v-3l4,4 -4,4v-3H3z"
            "SHUFFLE" -> "M10.59,9.17L5.41,4 4,5.41l5.17,5.18z M14.5,4l2.04,2.04L4,18.59 5.41,20 17.96,7.46 20,9.5V4z M14.83,13.41l-1.42,1.42 3.13,3.13L14.5,20H20v-5.5l-2.04,2.04z"
            "PREVIOUS" -> "M19,4L8,12 19,20z M4,4h3v16H4z"
            "FX" -> "M2,6h20v13H2z M4,8h8v9H4z M14,8h6v9h-6z M6,10h4v4H6z M16,10h2v4h-2z"
            "ADD" -> "M11,3h2v8h8v2h-8v8h-2v-8H3v-2h8z"
            "MIC" -> "M12,2a3,3 0,0 0,-3 3v7a3,3 0,0 0,6 0V5a3,3 0,0 0,-3 -3z M5,11h2a5,5 0,0 0,10 0h2a7,7 0,0 1,-6 6.93V21h4v2H7v-2h4v-3.07A7,7 0,0 1,5 11z"
            "MIX" -> "M4,3h2v10H4z M2,13h6v4H2z M4,17h2v4H4z M11,3h2v4h-2z M9,7h6v4H9z M11,11h2v10h-2z M18,3h2v12h-2z M16,15h6v4h-6z M18,19h2v2h-2z"
            "BACK" -> "M13,3l-9,9 9,9 2,-2 -7,-7 7,-7z"
            "EDIT" -> "M3,17l12,-12 4,4 -12,12H3z M16,4l2,-2 4,4 -2,2z"
            "HOME" -> "M10,20v-6h4v6h5v-8h3L12,3 2,12h3v8z"
            "MENU" -> "M3,3h18v2H3z M3,10.5h18v2H3z M3,18h18v2H3z"
            "MORE" -> "M12,3a2,2 0,1 0,0,4 2,2 0,1 0,0,-4z M12,10a2,2 0,1 0,0,4 2,2 0,1 0,0,-4z M12,17a2,2 0,1 0,0,4 2,2 0,1 0,0,-4z"
            // Dört yönlü ok.
            "MOVE" -> "M12,2l-4,4h3v5H6V8L2,12l4,4v-3h5v5H8l4,4 4,-4h-3v-5h5v3l4,-4 -4,-4v3h-5V6h3z"
            "NEXT" -> "M5,4l11,8 -11,8z M17,4h3v16h-3z"
            "SAVE" -> "M3,3h16l3,3v15H3z M6,5v7h12V5z M7,15h10v5H7z"
            "AUDIO" -> "M12,3v11a4,4 0,1 0,2,3V7h6V3z"
            "CLEAR", "CLOSE" -> "M5,4l7,7 7,-7 1,1 -7,7 7,7 -1,1 -7,-7 -7,7 -1,-1 7,-7 -7,-7z"
            "LOCAL" -> "M2,4h8l2,2h10v14H2z M4,8v10h16V8z"
            "MERGE" -> "M3,3h3v6h4l5,5v4h-4v3h10v-9h-3v3l-6,-6H6V3z M3,21h3v-6h4l2,-2 -2,-2H3z"
            "PAUSE" -> "M6,4h4v16H6z M14,4h4v16h-4z"
            "QUEUE" -> "M3,5h18v2H3z M3,11h12v2H3z M3,17h12v2H3z M18,11l5,4 -5,4z"
            // Açık kitap silüeti.
            "TERABOOKS" -> "M3,3h7c1,0 2,1 2,1s1,-1 2,-1h7v17h-7c-1,0 -2,1 -2,1s-1,-1 -2,-1H3z M5,5v13h5l1,0V6l-1,-1z M13,6v12h6V5h-5z"
            // Çerçeve içinde dört eşit kare.
            "TERATOONS" -> "M3,3h18v18H3z M5,5v6h6V5z M13,5v6h6V5z M5,13v6h6v-6z M13,13v6h6v-6z"
            "PLAYLISTS" -> "M2,6h12v1.9H2z M2,11h12v1.9H2z M2,16h10v1.9H2z M19,4h2v11.4c0,2.2 -1.8,3.6 -4,3.6c-2,0 -3.1,-1.2 -3.1,-2.5c0,-1.7 1.5,-2.7 3.4,-2.7c.65,0 1.25,.08 1.7,.26z"
            "REPEAT_ALL" -> "M2,4h2v2H2z M6,4h9v2H6z M2,10h2v2H2z M6,10h9v2H6z M2,16h2v2H2z M6,16h9v2H6z M17,7v12l6,-6z"
            "REFRESH" -> "M17,2v3a9,9 0,1 0,4,9h-3a6,6 0,1 1,-2,-6h-4v3h9V2z"
            "DELETE" -> "M3,5h18v2H3z M8,3h8v2H8z M5,8h14l-1,13H6z M9,10v8h2v-8z M13,10v8h2v-8z"
            "REPEAT" -> "M4,6h13V3l5,4 -5,4V8H5v4H3V8c0,-1.1 .9,-2 1,-2z M20,18H7v3l-5,-4 5,-4v3h12v-4h2v4c0,1.1-.9,2-1,2z"
            else -> "M6,3l15,9 -15,9z"
            }
            // The 24x24 viewport matches the grid used by the Canvas branches. The white fill only
            // supplies the shape, because Icon tints the result.
            ImageVector.Builder(
                name = name,
                defaultWidth = 24.dp,
                defaultHeight = 24.dp,
                viewportWidth = 24f,
                viewportHeight = 24f
            ).addPath(
                pathData = PathParser().parsePathString(pathData).toNodes(),
                fill = SolidColor(Color.White)
            ).build()
        }
        // Icon applies tint and contentDescription itself, so no semantics modifier is chained
        // here, unlike the Canvas branches.
        Icon(
            imageVector = vector,
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            tint = tint
        )
    }
    }
}

/** The cast glyph: a screen corner with three broadcast arcs, drawn on the 24-unit grid. */
@Composable
fun TeraphonCastIcon(color: Color, modifier: Modifier = Modifier) {
    // Size comes entirely from the caller's modifier; unlike TeraIcon, nothing here sets one.
    Canvas(modifier) {
        val s = size.minDimension / 24f
        fun p(x: Float, y: Float) = Offset(x * s, y * s)
        val stroke = 1.8f * s
        // The frame lines stop at (2, 8) and (14, 19). The largest arc runs from (2, 8) to (14,
        // 20) around (2, 20), next to where those lines stop, so it stands in for the frame's
        // bottom-left corner.
        drawLine(color, p(2f, 8f), p(2f, 5f), stroke, StrokeCap.Round)
        drawLine(color, p(2f, 5f), p(22f, 5f), stroke, StrokeCap.Round)
        drawLine(color, p(22f, 5f), p(22f, 19f), stroke, StrokeCap.Round)
        drawLine(color, p(22f, 19f), p(14f, 19f), stroke, StrokeCap.Round)
        // Arcs of radius 4, 8 and 12 around the bottom-left corner, plus the corner dot.
        listOf(4f, 8f, 12f).forEach { r ->
            drawArc(color, 270f, 90f, false, topLeft = p(2f - r, 20f - r), size = Size(2 * r * s, 2 * r * s), style = Stroke(stroke))
        }
        // The dot sits just inside the shared arc centre (2, 20), so the arcs appear to spread out
        // from it.
        drawCircle(color, radius = 1.6f * s, center = p(2.5f, 19.5f))
    }
}

/**
 * Stroke width as a fraction of the canvas width: at 24 px wide, the stroke is 0.065 * 24 = 1.56
 * px.
 */
private const val StrokedRouterWidth = .065f

/**
 * Every position is a fraction of width or height taken separately, so a non-square modifier
 * stretches the drawing, while the stroke and dot radii follow width alone.
 */
@Composable
fun TeraRouterIcon(color: Color, modifier: Modifier) = Canvas(modifier) {
    val stroke = size.width * StrokedRouterWidth
    drawRoundRect(
        color, Offset(size.width * .09f, size.height * .56f), Size(size.width * .82f, size.height * .31f),
        CornerRadius(size.width * .09f), style = Stroke(stroke)
    )
    // Antennas at 25% and 75% of the width, rising from just above the box top (56% of the height)
    // to 32%.
    drawLine(color, Offset(size.width * .25f, size.height * .55f), Offset(size.width * .25f, size.height * .32f), stroke)
    drawLine(color, Offset(size.width * .75f, size.height * .55f), Offset(size.width * .75f, size.height * .32f), stroke)
    // The arc starts at 215 degrees and sweeps 110, ending at 325, so it is centred on 270
    // (straight up). Its oval spans 33% to 67% of the width, centring it at 50%.
    drawArc(
        color, 215f, 110f, false, Offset(size.width * .33f, size.height * .14f),
        Size(size.width * .34f, size.height * .37f), style = Stroke(stroke)
    )
    // Two dots at 29% and 45% of the width, at 71% of the height, which is close to the box's
    // vertical middle (0.56 + 0.31 / 2 = 0.715).
    drawCircle(color, size.width * .035f, Offset(size.width * .29f, size.height * .71f))
    drawCircle(color, size.width * .035f, Offset(size.width * .45f, size.height * .71f))
}
