/*
 * Draws a stone bitmap clipped to a contour path, with each record bitmap spinning inside its own
 * clip, then outlines the contour in a colour that depends on the selected flag. Animation needs
 * no timer: while running and visible, each onDraw posts the next invalidate itself. setState
 * starts or changes this, and stop only prevents further frames from being posted. The composable
 * creates the view once and pushes the playing flag into it on every update.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.min

// Horizontal stretch applied to the stone artwork.
private const val ARTWORK_WIDTH_SCALE = 1.2947f
/**
 * 2000 ms × 0.18 degrees per ms is exactly 360 degrees, so the modulo below wraps at one full turn
 * with no visible jump.
 */
private const val VINYL_PERIOD_MILLIS = 2000L
private const val VINYL_DEGREES_PER_MILLIS = 0.18f
private const val VINYL_FRAME_DELAY_MILLIS = 40L

private class QueueConsoleView(
  context: Context,
  private val art: QueueConsoleArt
) : View(context) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
  private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
  /**
   * Built once and read by index in onDraw, so the order must match art.records.
   */
  private val clips = art.records.map { it.first.visibleVinyl() }
  private val contour = queueConsoleContour()
  private val diskRect = RectF(-1f, -1f, 1f, 1f)
  private val started = SystemClock.uptimeMillis()
  private var active = false
  private var running = false

  init {
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)
  }

  fun setState(selected: Boolean, animate: Boolean) {
    // Avoids redundant redraws; after stop(), setState(true, true) differs again and restarts the
    // loop.
    if (active == selected && running == animate) return
    active = selected
    running = animate
    invalidate()
  }

  fun stop() {
    // A frame that is already posted still draws, but that frame posts no successor.
    running = false
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    invalidate()
  }

  override fun onWindowVisibilityChanged(visibility: Int) {
    super.onWindowVisibilityChanged(visibility)
    if (visibility == VISIBLE) invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val artScale = art.stone.width * ARTWORK_WIDTH_SCALE
    // Fits the stretched art inside the view. For example, a 100×100 stone in a 259×100 view gives
    // artScale 129.47 and scale min(2.0, 1.0) = 1.0, so left ≈ 64.8.
    val scale = min(width / artScale, height.toFloat() / art.stone.height)
    val left = (width - artScale * scale) / 2f
    val top = (height - art.stone.height * scale) / 2f
    canvas.save()
    canvas.translate(left, top)
    canvas.scale(scale * ARTWORK_WIDTH_SCALE, scale)
    canvas.clipPath(contour)
    canvas.drawBitmap(art.stone, 0f, 0f, paint)
    // The angle comes from elapsed time, not a frame count, so the spin speed does not depend on
    // frame timing; 2500 ms elapsed gives 500 × 0.18 = 90 degrees.
    val spinDegrees = ((SystemClock.uptimeMillis() - started) % VINYL_PERIOD_MILLIS) *
      VINYL_DEGREES_PER_MILLIS
    art.records.forEachIndexed { index, (record, bitmap) ->
      canvas.save()
      canvas.clipPath(clips[index])
      canvas.translate(record.cx, record.cy)
      // The bitmap fills the unit square diskRect and is rotated there, then stretched by rx/ry
      // and moved to cx/cy.
      canvas.scale(record.rx, record.ry)
      canvas.rotate(spinDegrees)
      canvas.drawBitmap(bitmap, null, diskRect, paint)
      canvas.restore()
    }
    outlinePaint.style = Paint.Style.STROKE
    outlinePaint.strokeJoin = Paint.Join.ROUND
    // Dividing by scale keeps the vertical stroke near 4 dp on screen; horizontally it is also
    // widened by the artwork stretch.
    outlinePaint.strokeWidth = 4f * resources.displayMetrics.density / scale
    outlinePaint.color = if (active) 0xffb3c478.toInt() else 0xff77976d.toInt()
    canvas.drawPath(contour, outlinePaint)
    canvas.restore()
    // Frames stop when the view is hidden or detached; the attach and visibility callbacks above
    // call invalidate to restart them.
    if (running && isAttachedToWindow && windowVisibility == VISIBLE && isShown) {
      postInvalidateDelayed(VINYL_FRAME_DELAY_MILLIS)
    }
  }
}

/** The queue page's DJ console: lit while the queue is the list on screen, spinning while it plays. */
@Composable
internal fun QueueConsole(playing: Boolean, modifier: Modifier = Modifier) {
  // update always passes selected as true, so this console always uses the lit outline colour.
  AndroidView(
    factory = { QueueConsoleView(it, QueueConsoleArt.load(it)) },
    modifier = modifier,
    update = { it.setState(true, playing) },
    onRelease = { it.stop() },
  )
}
