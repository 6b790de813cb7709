package expo.modules.nativefeed.feed

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.view.View
import android.widget.TextView

/**
 * Debug-build overlay showing the game WebView's state line. Collapsed, it keeps to one line;
 * expanded (on failures) it shows the whole text, up to the height the view allows.
 */
class DebugPanel(context: Context) {
  val view: TextView = TextView(context).apply {
    setBackgroundColor(0x99000000.toInt())
    setTextColor(Color.GREEN)
    textSize = 10f
  }

  fun update(info: String, collapsed: Boolean) {
    view.text = info
    view.maxLines = if (collapsed) 1 else Int.MAX_VALUE
    view.setTextColor(if (collapsed) Color.GREEN else Color.RED)
  }

  fun measure(widthMeasureSpec: Int, maxHeight: Int) {
    view.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST))
  }

  fun layout(left: Int, top: Int) {
    view.layout(left, top, left + view.measuredWidth, top + view.measuredHeight)
  }

  companion object {
    fun isDebuggable(context: Context): Boolean =
      (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
  }
}
