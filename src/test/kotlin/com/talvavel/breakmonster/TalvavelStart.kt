/*
 * Renders TalvavelActivity's first screen to a PNG file. It sets the licence and update addresses
 * before launch, idles the main looper so pending start-up work runs, and then draws the decor
 * view into an ARGB_8888 bitmap of the same size. NATIVE graphics mode makes Robolectric draw real
 * pixels, so the file shows the screen.
 */
package com.talvavel.breakmonster

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import com.talvavel.breakmonster.stubs.LicenseServerStandIn
import com.talvavel.breakmonster.stubs.StandInTls
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start in its host: launches TalvavelActivity under Robolectric and writes what it shows
 * to target/talvavel-start.png (README: "Start").
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TalvavelStart {
    @Test
    fun start() {
        StandInTls.trustStandIns()
        val licence = LicenseServerStandIn()
        System.setProperty("breakmonster.server.https://license-service.example/v1", licence.address)
        System.setProperty("breakmonster.server.https://downloads.example/app-update.apk", "http://127.0.0.1:9/app-update.apk")
        val activity = Robolectric.buildActivity(TalvavelActivity::class.java).setup().get()
        // Runs the work queued during start so the captured frame includes it.
        ShadowLooper.idleMainLooper()
        val view = activity.window.decorView
        // The view has been laid out by setup, so its width and height are not zero.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory the tests run in.
        val png = File("target/talvavel-start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A non-empty file shows that the compression wrote the image.
        assertTrue(png.length() > 0)
        licence.close()
    }
}
