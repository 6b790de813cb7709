/*
 * Stacks, from bottom to top, a placeholder image, the WebView container, a loading mark, the
 * reload overlay and the watermark, all full size with the same margins, and puts the action area
 * at the bottom edge. bind pushes scripts and the item into the CellWebViewManager and
 * ActionAreaView, while the manager's loading and error callbacks toggle the overlays. Capture
 * results are gated by a generation counter.
 */
package expo.modules.nativefeed.feed

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import expo.modules.nativefeed.R

/**
 * One page of the feed: the pooled WebView (through its [CellWebViewManager]) between the header
 * and the action area, a loading mark while the page loads, a reload prompt after a load error,
 * and the watermark shown while the feed scrolls.
 */
class PageItemView(context: Context, private val host: FeedAdapterHost) : FrameLayout(context) {
  private val webContainer = FrameLayout(context)
  private val placeholder = ImageView(context).apply {
    setImageResource(R.drawable.feed_placeholder_game)
    scaleType = ImageView.ScaleType.CENTER
  }
  private val loading = ImageView(context).apply {
    setImageResource(R.drawable.ic_feed_loading)
    scaleType = ImageView.ScaleType.CENTER
  }
  private val errorView = ReloadOverlay(context).apply { visibility = GONE }
  private val watermark = TextView(context).apply {
    setTextColor(0x99FFFFFF.toInt())
    textSize = 18f
    gravity = Gravity.CENTER
    visibility = GONE
  }
  val manager = CellWebViewManager(context, webContainer, host)
  private val actionArea = ActionAreaView(context,
    onLike = host::onLike, onComment = host::onComment, onShare = host::onShare,
    onCapture = ::capture, onEdit = host::onEdit, onRemix = host::onRemix,
    onCreator = host::onCreator, onFollow = host::onFollow)
  /** Bumped by each capture and by cancelCapture; a result for an older value is dropped. */
  private var captureGen = 0

  init {
    setBackgroundColor(Color.BLACK)
    // List order is drawing order: later views draw over earlier ones, so the loading mark and
    // reload overlay cover the WebView.
    for (v in listOf(placeholder, webContainer, loading, errorView, watermark)) {
      addView(v, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
    // The height starts at 0; applyInsets sets it to the action area height plus the bottom inset.
    addView(actionArea, LayoutParams(LayoutParams.MATCH_PARENT, 0, Gravity.BOTTOM))
    // Hides the overlay at once instead of waiting for the manager to report the new state.
    errorView.setOnReloadTap { errorView.visibility = GONE; manager.reload() }
    manager.onLoadingChanged = { loading.visibility = if (it) VISIBLE else GONE }
    manager.onErrorChanged = { errorView.visibility = if (it) VISIBLE else GONE }
  }

  fun bind(
    position: Int, actionAreaHeightPx: Int, webViewId: String,
    freezeScripts: List<String>, thawScripts: List<String>, item: Map<String, Any?>,
    currentUserId: String?, bottomInsetPx: Int, cookieHeader: String, headerHeightPx: Int,
    watermarkText: String?,
  ) {
    manager.freezeScripts = freezeScripts
    manager.thawScripts = thawScripts
    watermark.text = watermarkText ?: ""
    applyInsets(headerHeightPx, actionAreaHeightPx, bottomInsetPx)
    actionArea.update(position, item, currentUserId, bottomInsetPx, cookieHeader)
    // Only a different WebView id resets the overlays; rebinding the same id keeps whatever
    // loading or error view is showing.
    if (manager.webViewId != webViewId) {
      loading.visibility = VISIBLE
      errorView.visibility = GONE
    }
    manager.bind(position, webViewId)
  }

  /** Redraws the action area from the item; header and insets are re-read from the feed. */
  fun updateActionZone(position: Int, item: Map<String, Any?>, currentUserId: String?, cookieHeader: String) {
    val c = host.getCellConfig()
    applyInsets(c.headerHeightPx, c.actionAreaHeightPx, c.bottomInsetPx)
    actionArea.update(position, item, currentUserId, c.bottomInsetPx, cookieHeader)
  }

  fun setWatermarkVisible(visible: Boolean) {
    // Stays hidden while the text is empty, whatever the caller asks for.
    watermark.visibility = if (visible && !watermark.text.isNullOrEmpty()) VISIBLE else GONE
  }

  fun cancelCapture() {
    // Any capture still waiting now finds a newer gen and drops its result.
    captureGen++
  }

  private fun capture(index: Int) {
    val gen = ++captureGen
    // Reports the index captured at tap time, not whichever page this view shows when the snapshot
    // returns.
    manager.captureSnapshot { uri -> if (gen == captureGen) host.onCapture(index, uri) }
  }

  private fun applyInsets(headerPx: Int, actionPx: Int, bottomPx: Int) {
    for (v in listOf(placeholder, webContainer, loading, errorView, watermark)) {
      val lp = v.layoutParams as LayoutParams
      // Header 88, action 56 and bottom 34 give a top margin of 88 and a bottom margin of 90;
      // unchanged values skip the layout request.
      if (lp.topMargin != headerPx || lp.bottomMargin != actionPx + bottomPx) {
        lp.topMargin = headerPx
        lp.bottomMargin = actionPx + bottomPx
        v.layoutParams = lp
      }
    }
    val alp = actionArea.layoutParams
    // The height includes the bottom inset, which ActionAreaView.update applies as its bottom
    // padding.
    if (alp.height != actionPx + bottomPx) {
      alp.height = actionPx + bottomPx
      actionArea.layoutParams = alp
    }
  }
}
