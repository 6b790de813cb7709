/*
 * Builds the black-backed, rounded container the feed puts WebViews in; clipping works through the
 * view outline, so children are cut to the corners without any mask.
 */
package expo.modules.nativefeed.feed

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

object FeedViewUtils {
  private const val CORNER_RADIUS_DP = 12f

  /** A black FrameLayout whose children (the WebView) are clipped to rounded corners. */
  fun createRoundedWebViewContainer(context: Context): FrameLayout {
    // 12 dp in pixels, for example 36 at density 3.
    val radius = CORNER_RADIUS_DP * context.resources.displayMetrics.density
    return FrameLayout(context).apply {
      setBackgroundColor(Color.BLACK)
      outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
          outline.setRoundRect(0, 0, view.width, view.height, radius)
        }
      }
      clipToOutline = true
    }
  }
}
