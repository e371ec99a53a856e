/*
 * Renders TeraTransferBrand at 120 dp in a bare activity with native graphics and checks the drawn
 * pixels. It first confirms that R.drawable.teraphon_logo resolves to that entry name. It then
 * idles the main looper, draws the decor view into an ARGB_8888 bitmap, and passes if any pixel
 * has the logo's exact colour.
 */
package com.talvavel.breakmonster

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ResourceWiringTest {
    @Test
    fun transferBrandPaintsThePinnedLogo() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        assertEquals("teraphon_logo", activity.resources.getResourceEntryName(R.drawable.teraphon_logo))
        activity.setContent { TeraTransferBrand(width = 120.dp) }
        // Idling lets composition and layout run, so the decor view has a real width and height
        // before createBitmap uses them.
        ShadowLooper.idleMainLooper()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // teraphon_logo.png is a solid circle of rgb(46, 160, 120).
        assertTrue(pixels.any { it == android.graphics.Color.rgb(46, 160, 120) })
    }
}
