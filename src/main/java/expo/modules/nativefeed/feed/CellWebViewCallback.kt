package expo.modules.nativefeed.feed

/**
 * What a [CellWebViewManager] reports about its bound WebView, tagged with the cell's position.
 */
interface CellWebViewCallback {
  fun onLifecycle(position: Int, webViewId: String, state: String, prevState: String)
  fun onLoadStart(position: Int, webViewId: String, payload: Map<String, Any?>)
  fun onLoadFinish(position: Int, webViewId: String, payload: Map<String, Any?>)
  fun onLoadError(position: Int, webViewId: String, payload: Map<String, Any?>)
  /** No loadFinish or loadError arrived within 10 s of loadStart. */
  fun onLoadTimeout(position: Int, webViewId: String)
  fun onMessage(position: Int, webViewId: String, type: String, payload: Map<String, Any?>)
}
