package expo.modules.nativefeed.feed

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * Loading placeholder: a soft light band sweeping left to right over the view's background.
 */
class SkeletonShimmerView(context: Context) : View(context) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private var progress = 0f
  private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
    duration = 1200L
    repeatCount = ValueAnimator.INFINITE
    interpolator = LinearInterpolator()
    addUpdateListener { progress = it.animatedValue as Float; invalidate() }
  }

  fun startAnim() { if (!animator.isStarted) animator.start() }

  fun stopAnim() { animator.cancel() }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val w = width.toFloat()
    if (w <= 0f || height <= 0) return
    // The band is as wide as the view and travels from fully left to fully right of it.
    val x = -w + 2 * w * progress
    paint.shader = LinearGradient(x, 0f, x + w, 0f,
      intArrayOf(Color.TRANSPARENT, 0x33FFFFFF, Color.TRANSPARENT), null, Shader.TileMode.CLAMP)
    canvas.drawRect(0f, 0f, w, height.toFloat(), paint)
  }

  override fun onDetachedFromWindow() {
    stopAnim()
    super.onDetachedFromWindow()
  }
}
