package expo.modules.nativefeed.feed

import java.util.concurrent.ConcurrentHashMap

/**
 * NativeGameViews by the id of the WebView they show, so NativeFeedModule.reloadByWebViewId can
 * reach a game view. Concurrent, because module functions may run off the main thread.
 */
object NativeGameViewRegistry {
  private val views = ConcurrentHashMap<String, NativeGameView>()

  fun register(webViewId: String, view: NativeGameView) { views[webViewId] = view }

  fun unregister(webViewId: String) { views.remove(webViewId) }

  fun find(webViewId: String): NativeGameView? = views[webViewId]
}
