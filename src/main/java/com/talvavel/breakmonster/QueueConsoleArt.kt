/*
 * Decodes the console drawing once per process and derives a 256x256 texture for each of two
 * record positions, returning those geometry–texture pairs together with the full bitmap. load
 * caches the result in a volatile field and checks it again under a lock, so concurrent first
 * callers share one decode and later calls ignore their context.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

internal class QueueConsoleArt(
    val stone: Bitmap,
    val records: List<Pair<ConsoleRecord, Bitmap>>,
) {
    companion object {
        @Volatile private var cached: QueueConsoleArt? = null

        fun load(context: Context): QueueConsoleArt = cached ?: synchronized(this) {
            cached ?: run {
                val source = BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.queue_dj_console,
                    BitmapFactory.Options().apply { inScaled = false },
                )
                val geometry = listOf(
                    ConsoleRecord(530f, 304f, 278f, 168f, true),
                    ConsoleRecord(1651f, 304f, 278f, 168f, false),
                )
                QueueConsoleArt(
                    source!!,
                    geometry.map { it to vinylTexture(source, it) },
                ).also { cached = it }
            }
        }

        // Resamples an elliptical region of the console art around the record's
        // centre into a square 256x256 texture.
        private fun vinylTexture(source: Bitmap, record: ConsoleRecord): Bitmap {
            val src = IntArray(source.width * source.height).also {
                source.getPixels(it, 0, source.width, 0, 0, source.width, source.height)
            }
            val size = 256
            val pixels = IntArray(size * size)
            for (y in 0 until size) for (x in 0 until size) {
                // Maps pixel centres onto -1..1; for example, x=0 gives about -0.996.
                val u = (x + 0.5f) / size * 2f - 1f
                val v = (y + 0.5f) / size * 2f - 1f
                // Square corners reach r≈1.41, so the cap keeps their samples just inside the
                // record ellipse.
                val r = kotlin.math.sqrt(u * u + v * v).coerceAtMost(0.999f)
                val angle = atan2(v, u)
                // The sampling angle oscillates around a fixed base angle that depends on the side.
                val phase = if (record.left) 1.3f + sin(angle) * .50f else 1.85f + sin(angle) * .50f
                // Samples that fall outside the source clamp to the nearest edge pixel.
                val sx = (record.cx + record.rx * r * cos(phase)).roundToInt().coerceIn(0, source.width - 1)
                val sy = (record.cy + record.ry * r * sin(phase)).roundToInt().coerceIn(0, source.height - 1)
                pixels[y * size + x] = src[sy * source.width + sx]
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
        }
    }
}
