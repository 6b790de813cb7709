/*
 * Lays out a black column with a 40 dp reload icon centred above a white label, and hands a tap
 * anywhere on it to the callback given to setOnReloadTap.
 */
package expo.modules.nativefeed.feed

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import expo.modules.nativefeed.R

/**
 * Shown over the game after a load error: a reload icon and label; tapping anywhere reloads.
 */
class ReloadOverlay(context: Context) : LinearLayout(context) {
  init {
    orientation = VERTICAL
    gravity = Gravity.CENTER
    setBackgroundColor(Color.BLACK)
    // At density 2.0 the icon is 80 px square, so it keeps the same physical size on any screen.
    val size = (40 * resources.displayMetrics.density).toInt()
    addView(ImageView(context).apply { setImageResource(R.drawable.ic_feed_reload) }, LayoutParams(size, size))
    addView(TextView(context).apply {
      setText(R.string.feed_reload)
      setTextColor(Color.WHITE)
      gravity = Gravity.CENTER
    })
    // Being clickable makes the panel take touches even before a callback is set, so taps never
    // reach the game underneath.
    isClickable = true
  }

  fun setOnReloadTap(onTap: () -> Unit) {
    setOnClickListener { onTap() }
  }
}
