package expo.modules.nativefeed.feed

/** What [SlotManager] tells the feed about the pooled WebViews it holds per position. */
interface SlotEvents {
  fun onSlotBound(position: Int, webViewId: String)
  fun onSlotUnbound(position: Int, webViewId: String)
  /** The pool reclaimed a WebView this manager still held for a position in its window. */
  fun onSlotEvicted()
}
