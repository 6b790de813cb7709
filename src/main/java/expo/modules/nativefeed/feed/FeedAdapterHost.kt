package expo.modules.nativefeed.feed

/**
 * The feed as seen by [FeedPagerAdapter] and its pages: items, slots, settings, activation, and
 * the taps of each page's action area (by page index).
 */
interface FeedAdapterHost : CellWebViewCallback {
  val itemCount: Int
  fun getItem(position: Int): Map<String, Any?>
  fun getWebViewId(position: Int): String
  fun getPageHeight(): Int
  fun shouldActivateOnBind(position: Int): Boolean
  fun getCellConfig(): CellConfig
  fun onCellBound(position: Int, manager: CellWebViewManager)
  fun onCellRecycled(manager: CellWebViewManager)
  fun requestActivate(position: Int, caller: String)
  fun isFirstBindCompleted(): Boolean
  fun setFirstBindCompleted()

  fun onLike(index: Int)
  fun onComment(index: Int, showHeader: Boolean)
  fun onShare(index: Int)
  fun onCapture(index: Int, screenshotUri: String?)
  fun onEdit(index: Int)
  fun onRemix(index: Int)
  fun onCreator(index: Int)
  fun onFollow(index: Int)
}
